/*
 * Shows and edits label printer settings kept in the table "escSetting", and keeps the printer's
 * standby time in step with them. On view creation it binds the views, loads the table into one
 * EscSettings object, fills the views and starts polling: every two seconds a standby query is
 * queued on the shared serial executor, and the broadcast reply stops the polling and shows the
 * printer's value in minutes. Choices from the option dialogs come back through onOptionChosen by
 * request code, and the standby dialog sets the minutes directly. Every change stays in the
 * settings object until onStop writes it to the table. onDestroy then sends the standby minutes to
 * the printer and unregisters the receiver.
 */
package ui.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.epaste.printer.R;

import bean.EscSettings;

import db.DBOpenHelper;

import java.util.Vector;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ui.MainActivity;

import ui.dialog.DialogUtil;
import ui.watcher.LengthLimitWatcher;
import utils.PrinterConnection;
import utils.ToastUtils;
import utils.NamedThreadFactory;
import utils.SerialExecutor;

public class EscSettingFragment extends Fragment implements
		View.OnClickListener, DialogUtil.OptionListener {

	private static final String logTag = EscSettingFragment.class
			.getSimpleName();
	private LinearLayout printDirectionLayout, textModeLayout,
			labelWidthLayout, lengthModeLayout, labelLengthLayout;
	private LinearLayout standbyLayout;
	private TextView printDirectionText, textEditModeText, labelWidthText,
			lengthModeText;
	private TextView standbyText;
	private EditText labelHeightEdit, copyEdit;
	private View labelLengthLine;
	/**
	 * Fixed command prefixes sent as given; the set command gets two more bytes, the standby
	 * seconds, appended in sendStandbyCommand.
	 */
	private byte[] queryStandbyCommand = {(byte) 0x1f, (byte) 0x1b, (byte) 0x1f,
			(byte) 0x54, (byte) 0x49, (byte) 0x54},
			setStandbyCommand={(byte) 0x1f, (byte) 0x1b, (byte) 0x1f,
					(byte) 0x53, (byte) 0x49, (byte) 0x54};
	private DBOpenHelper dbHelper;
	/**
	 * Single in-memory copy of the settings, shared by the views, the dialogs, the receiver,
	 * saveSettings and the standby sender.
	 */
	private EscSettings settings = new EscSettings();
	private PrinterConnection printerManager;
	private SerialExecutor serialExecutor;
	private ScheduledExecutorService scheduler;
	private NamedThreadFactory threadFactory;

	/**
	 * Runs on the main thread, so views can be changed here; message 1000 is sent by loadSettings
	 * and by a length mode choice.
	 */
	Handler statusHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (msg.what == 1000) {
				// the label length row is only shown when a length mode other than the first is chosen
				if (settings.lengthMode == 0) {
					labelLengthLayout.setVisibility(View.GONE);
					labelLengthLine.setVisibility(View.GONE);
				} else {
					labelLengthLayout.setVisibility(View.VISIBLE);
					labelLengthLine.setVisibility(View.VISIBLE);
				}
			}
		}

	};
	/**
	 * Registered in onCreate and unregistered in onDestroy, so replies are only handled while the
	 * fragment exists.
	 */
	private BroadcastReceiver standbyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			byte[] content = intent.getByteArrayExtra("content");
			int length = intent.getIntExtra("cnt", 0);

			// The reply must hold at least three bytes and the count must not run past the array,
			// otherwise length - 3 or length - 2 would index out of range.
			if (content != null && length >= 3 && length <= content.length) {
				stopStatusPolling();
				// The byte before the last two is the low byte and the next is the high one; the
				// last byte is not read. Java bytes are signed, so negatives are lifted by 256.
				// Example: bytes 44 and 1 give 1 * 256 + 44 = 300 seconds, shown as 5 minutes.
				int value = content[length - 3];
				int lsb = value < 0 ? 256 + value : value;
				value = content[length - 2];
				int msb = value < 0 ? 256 + value : value;
				int seconds = msb * 256 + lsb;
				// Integer division drops leftover seconds, so 359 seconds shows as 5 minutes.
				int minutes = seconds / 60;
				standbyText.setText(minutes + getString(R.string.str_minute));
				settings.standbyMinutes = minutes;
			}
		}
	};

	public static Fragment newInstance() {
		EscSettingFragment fragment = new EscSettingFragment();

		// The arguments bundle is empty; the fragment reads everything from the database.
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	private void bindViews(View v) {

		printDirectionLayout = (LinearLayout) v
				.findViewById(R.id.ll_print_direction);
		textModeLayout = (LinearLayout) v.findViewById(R.id.ll_print_text_mode);
		labelWidthLayout = (LinearLayout) v.findViewById(R.id.label_width);
		lengthModeLayout = (LinearLayout) v.findViewById(R.id.ll_length_mode);
		labelLengthLayout = (LinearLayout) v.findViewById(R.id.label_length);
		standbyLayout = (LinearLayout) v.findViewById(R.id.ll_standby);

		labelLengthLine = v.findViewById(R.id.view_label_length_segment_line);

		printDirectionText = (TextView) v.findViewById(R.id.tv_print_direction);
		textEditModeText = (TextView) v.findViewById(R.id.tv_text_edit_mode);
		labelWidthText = (TextView) v.findViewById(R.id.tv_labelWidth);
		lengthModeText = (TextView) v.findViewById(R.id.tv_length_mode);
		standbyText = (TextView) v.findViewById(R.id.tv_standby);

		labelHeightEdit = (EditText) v.findViewById(R.id.et_label_height);
		copyEdit = (EditText) v.findViewById(R.id.et_copy);

	}

	private void setListeners() {
		printDirectionLayout.setOnClickListener(this);
		textModeLayout.setOnClickListener(this);
		lengthModeLayout.setOnClickListener(this);
		labelWidthLayout.setOnClickListener(this);
		standbyLayout.setOnClickListener(this);

		// Once the listener reports a limit, the field is reset to the content it was given and
		// the cursor is moved to the end.
		copyEdit.addTextChangedListener(
				new LengthLimitWatcher(100).setOnLimitListener(new LengthLimitWatcher.OnLimitListener() {
					@Override
					public void onLimit(String content) {
						ToastUtils.showWithDuration(getActivity(), getString(R.string.str_max_copies), 0);
						copyEdit.setText(content);
						copyEdit.setSelection(copyEdit.length());
					}
				})
				);
	}

	private void loadSettings() {
		dbHelper = new DBOpenHelper(getActivity());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		final String[] columns = {"width", "copy", "length",
				"standby", "length_mode", "orientation"};
		Cursor cursor = db.query("escSetting", columns, null, null,
				null, null, null);
		Log.d(logTag, String.valueOf(cursor.isAfterLast()));
		// An empty table gets one row of defaults, which later updates then change. This cursor
		// was queried before the insert, so the new row is read only on a later load, and the
		// fields keep their initial values for now.
		if (cursor.isAfterLast()) {
			ContentValues values = new ContentValues(12);
			values.put(columns[0], 6);
			values.put(columns[1], 1);
			values.put(columns[2], 0);
			values.put(columns[3], 0);
			values.put(columns[4], 0);
			values.put(columns[5], 0);

			db.insert("escSetting", null, values);
		}

		// Columns are read by their index in the columns array. If several rows exist, the last
		// one wins.
		if (cursor.moveToFirst()) {
			do {
				settings.copies = cursor.getInt(1);
				settings.labelWidth = cursor.getInt(0);
				// The length column holds the label length minus 18, so a stored 32 shows as 50
				// mm; saveSettings subtracts the same 18.
				settings.labelLength = cursor.getInt(2) + 18;
				settings.standbyMinutes = cursor.getInt(3);
				settings.lengthMode = cursor.getInt(4);
				settings.textEditMode = cursor.getInt(5);

			} while (cursor.moveToNext());
		}
		cursor.close();
		dbHelper.close();
		copyEdit.setText(String.valueOf(settings.copies));
		labelHeightEdit.setText(String.valueOf(settings.labelLength));
		standbyText.setText(settings.standbyMinutes
				+ getString(R.string.str_minute));
		labelWidthText.setText(String.valueOf(settings.labelWidth) + "mm");
		// The stored mode values are used as indexes into the resource arrays, so they must stay
		// within each array's size.
		lengthModeText.setText(getActivity().getResources().getTextArray(
				R.array.array_length_mode)[settings.lengthMode]);
		textEditModeText.setText(getActivity().getResources().getTextArray(
				R.array.array_text_edit_mode)[settings.textEditMode]);
		// Sets the label length row's visibility to match the loaded length mode.
		statusHandler.sendEmptyMessage(1000);
	}

	private void saveSettings() {
		SQLiteDatabase db = new DBOpenHelper(getActivity()).getWritableDatabase();
		ContentValues values = new ContentValues();

		// Both fields take digits only; an empty field keeps the value loaded for it.
		if (labelHeightEdit.length() > 0) {
			settings.labelLength = Integer.parseInt(labelHeightEdit.getText()
					.toString().trim());
		}
		if (copyEdit.length() > 0) {
			settings.copies = Integer.parseInt(copyEdit.getText().toString()
					.trim());
		}
		// Standby is written only when positive, so zero never replaces a stored value.
		if (settings.standbyMinutes > 0) {
			values.put("standby", settings.standbyMinutes);
		}
		// Lengths under 20 mm are replaced by 50 after a toast, so the table gets 50 - 18 = 32.
		if (settings.labelLength < 20) {
			Toast.makeText(
					getActivity(),
					"由于打印纸两边需要留白，长度不能低于20mm",
					Toast.LENGTH_SHORT).show();
			settings.labelLength = 50;
		}

		values.put("width", settings.labelWidth);
		values.put("copy", settings.copies);
		values.put("length",
				settings.labelLength - 18);
		values.put("length_mode", settings.lengthMode);
		values.put("orientation",settings.textEditMode);
		// A null where clause updates every row in the table.
		db.update("escSetting", values, null, null);
		db.close();
	}

	private void startStatusPolling() {
		printerManager = PrinterConnection.getCurrent();
		if (printerManager != null) {
			// A fresh scheduler is made on each view creation, after the previous one is shut down;
			// every two seconds, after a two second delay, a query is queued on the serial executor
			// so it never overlaps other printer traffic.
			stopStatusPolling();
			scheduler = new ScheduledThreadPoolExecutor(2, threadFactory);
			scheduler.scheduleAtFixedRate(
					threadFactory.newThread(new Runnable() {
						@Override
						public void run() {
							// The timer task only queues the query, so queries and other printer
							// traffic go out one at a time on the serial executor.
							serialExecutor
									.execute(threadFactory
											.newThread(new QueryPrinterStateThread()));
						} // end method run()
					}), 2, 2, TimeUnit.SECONDS);
		}
	}

	/**
	 * Queued on the serial executor and run after the fragment is gone, reading
	 * settings.standbyMinutes as last set by the dialog or the printer reply.
	 */
	private void sendStandbyCommand() {
		SerialExecutor.getInstance().execute(threadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				PrinterConnection printerManager = PrinterConnection.getCurrent();
				if (printerManager != null && printerManager.isConnected()) {
					Vector<Byte> data = new Vector<Byte>(setStandbyCommand.length + 2);
					for (int i = 0; i < setStandbyCommand.length; i++) {
						data.add(setStandbyCommand[i]);
					}
					// The loop counts up from zero until msb * 256 + lsb equals seconds. Example:
					// 5 minutes gives 300 seconds, ending at msb 1 and lsb 44. With zero or fewer
					// seconds nothing is sent.
					int seconds = settings.standbyMinutes * 60;
					int lsb = 0, msb = 0;
					if (seconds>0){
						while (msb * 256 + lsb != seconds) {
							lsb++;
							if (lsb >= 256) {
								lsb = 0;
								msb++;
							}
						}
						// low byte first, then high byte
						data.add((byte) (lsb & 0xff));
						data.add((byte) (msb & 0xff));
						printerManager.sendData(data);
					}

				}
			}
		}));
	}

	private void stopStatusPolling() {
		// Setting the field to null lets startStatusPolling and the receiver call this more than
		// once.
		if (scheduler != null && !scheduler.isShutdown()) {
			scheduler.shutdown();
			scheduler = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_print_direction:
			final CharSequence[] directions = getActivity().getResources()
					.getTextArray(R.array.array_direction);
			// The number passed here is the request code that onOptionChosen switches on: 1 width,
			// 2 direction, 3 text mode, 5 length mode.
			DialogUtil.showOptionDialog(getActivity(), 2,
					directions,
					getString(R.string.str_print_orentaion),
					getString(R.string.cancel), this);

			break;
		case R.id.ll_print_text_mode:
			final CharSequence[] textModes = getActivity().getResources()
					.getTextArray(R.array.array_text_edit_mode);
			DialogUtil.showOptionDialog(getActivity(), 3, textModes,
					getActivity().getResources().getString(R.string.str_text_edit_orientation),
					getResources().getString(R.string.cancel),this);
			break;
		case R.id.ll_length_mode:
			final String[] lengthModes = getActivity().getResources()
					.getStringArray(R.array.array_length_mode);

			DialogUtil.showOptionDialog(getActivity(), 5,lengthModes,
					getActivity().getResources().getString(R.string.str_text_length_mode),
					getResources().getString(R.string.cancel),this);

			break;
		case R.id.label_width:
			final String[] items = getActivity().getResources()
					.getStringArray(R.array.array_label_size);
			DialogUtil.showOptionDialog(getActivity(), 1,items,
					getActivity().getResources().getString(R.string.label_width),
					getResources().getString(R.string.cancel),this);
			break;

		case R.id.ll_standby:
			View dialogView = View.inflate(getActivity(),
					R.layout.dialog_standby, null);
			final EditText standbyEdit = (EditText) dialogView
					.findViewById(R.id.et_standby);
			// Input over the limit reported by the watcher puts up the range toast and resets the
			// field to the content it was given.
			standbyEdit.addTextChangedListener(
					new LengthLimitWatcher(120).setOnLimitListener(new LengthLimitWatcher.OnLimitListener() {
						@Override
						public void onLimit(String content) {
							ToastUtils.showWithDuration(getActivity(), getString(R.string.str_standby_range), 0);
							standbyEdit.setText(content);
							standbyEdit.setSelection(standbyEdit.length());
						}
					})
			);

			standbyEdit.setText(String.valueOf(settings.standbyMinutes));

			// The confirm action is on the negative button and cancel is on the positive one.
			final AlertDialog dialog =   new AlertDialog.Builder(getActivity())
				.setView(dialogView)
				.setPositiveButton(getString(R.string.cancel),
						null).setNegativeButton(
						getString(R.string.sure), null).create();

			dialog.show();
			// The button's own listener is replaced after show(), since getButton returns the
			// button only once the dialog is shown. The dialog therefore stays open on invalid
			// input and closes only through dismiss().
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String minutes = standbyEdit.getText().toString().trim();
							// Empty input or a value below one keeps the dialog open with the
							// range toast.
							if (TextUtils.isEmpty(minutes) || Integer.parseInt(minutes)<1) {
								Toast.makeText(getActivity(),
										getString(R.string.str_standby_range),
										Toast.LENGTH_SHORT).show();
								return;
							} else {
								settings.standbyMinutes = Integer.parseInt(standbyEdit
										.getText().toString().trim());
								// Only the settings object and the label change here; the value is
								// saved in onStop and sent to the printer in onDestroy.
								standbyText.setText(settings.standbyMinutes
										+ getString(R.string.str_minute));
								dialog.dismiss();
							}
						}
					}); // end onClick()

			break;
		default:
			break;
		}
	}

	/**
	 * Sends the query command; a reply arrives through standbyReceiver. With no connection it ends
	 * the polling instead.
	 */
	private class QueryPrinterStateThread implements Runnable {
		@Override
		public void run() {
			if (EscSettingFragment.this.printerManager != null) {
				Vector<Byte> data=new Vector<Byte>(queryStandbyCommand.length);
				for (int i=0;i<queryStandbyCommand.length;i++){
					data.add(queryStandbyCommand[i]);
				}
				printerManager.sendData(data);
			} else {
				stopStatusPolling();
			}
		}
	}

	/**
	 * Maps a position in the label size list to a width in mm: 0 gives 6, 1 gives 9, 2 gives 12,
	 * and any other index falls back to 6.
	 */
	public int widthForIndex(int index) {
		int ret = 6;
		switch (index) {
		case 0:
			ret = 6;
			break;
		case 1:
			ret = 9;
			break;
		case 2:
			ret = 12;
			break;
		}
		return ret;
	}

	@Override
	public void onOptionChosen(int selectedIndex, CharSequence[] items,
			int requestCode) {

		switch (requestCode) {
		case 1:// width selected

			settings.labelWidth = widthForIndex(selectedIndex);
			labelWidthText.setText(items[selectedIndex]);

			break;
		case 2:// orientation selected
			// A direction choice changes no setting.
			break;
		case 3: // text mode selected
			// Choosing the current mode again does nothing. A new mode must be confirmed in a
			// warning dialog before it takes effect.
			if (settings.textEditMode != selectedIndex) {
				new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.str_warning))
						.setMessage(R.string.str_switch_edit_orientation_warn)
						.setIcon(R.drawable.ic_info_black_24dp)
						.setPositiveButton(getString(R.string.cancel), null)
						.setNegativeButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								settings.textEditMode = selectedIndex;
								textEditModeText.setText(items[selectedIndex]);
								// MainActivity is started with the from_setting flag and this
								// activity is finished. Finishing stops the fragment, so onStop
								// saves the new mode.
								getActivity().startActivity(
										new Intent(getActivity(), MainActivity.class).putExtra
												("from_setting",true));
								getActivity().finish();
							}
						})
						.show();
			}
			break;
		case 5:
			settings.lengthMode = selectedIndex;
			lengthModeText.setText(items[selectedIndex]);
			// Shows or hides the label length row for the new mode.
			statusHandler.sendEmptyMessage(1000);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The executor and thread factory are set up here, before onCreateView starts polling with
		// them.
		serialExecutor = SerialExecutor.getInstance();
		threadFactory = new NamedThreadFactory("EscSettingFragment");
		getActivity().registerReceiver(
				standbyReceiver,
				new IntentFilter("action_query_printer_standby"));
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_esc_setting, container,
				false);
		bindViews(v);
		loadSettings();

		setListeners();
		startStatusPolling();
		return v;
	}

	@Override
	public void onDestroy() {
		// The standby time is pushed to the printer when the fragment goes away, after onStop has
		// saved it; polling ends with the fragment.
		stopStatusPolling();
		sendStandbyCommand();
		getActivity().unregisterReceiver(standbyReceiver);
		super.onDestroy();
	}

	@Override
	public void onStop() {
		// Saving on every stop means that leaving the screen, or the restart after a text mode
		// change, writes the current values to the table.
		saveSettings();
		super.onStop();
	}

}
