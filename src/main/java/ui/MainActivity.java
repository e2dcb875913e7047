/*
 * Runs a label editor in which each element (text, barcode, QR or PDF417 code, picture, built-in
 * icon, drawn shape, line mark) is a child view of the absolute-layout canvas. Each child is
 * paired by position with a UnitEntity in printerParameter, so child i and unit i have to be added
 * and removed together. syncUnitsFromViews copies view state into the units before saving or
 * printing, and addUnitView rebuilds views from units when a plist template loads. Printing
 * renders the canvas to a bitmap, sends it as an ESC raster command, then polls printer state each
 * second and prints the next copy when the state broadcast arrives.
 */
package ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.BaseHttpRequestCallback;
import cn.finalteam.okhttpfinal.HttpRequest;

import com.epaste.printer.R;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.gprinter.command.EscCommand;

import db.DBOpenHelper;
import db.SettingDao;
import download.Downloader;
import log.LogUtil;
import com.dd.plist.PropertyListFormatException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import model.Icon;
import model.PrinterParameter;
import model.UnitEntity;
import model.Update;

import org.xml.sax.SAXException;

import ui.adapter.IconAdapter;
import ui.codescan.activity.CaptureActivity;
import ui.dialog.DialogUtil;
import ui.view.DragTextView;
import ui.view.DrawView;
import ui.view.GraduationView;
import ui.view.LineMarkImageView;
import ui.view.MHorizontalScrollView;
import ui.view.MLinearLayout;
import ui.view.MScrollView;
import ui.view.ScalableImageView;
import ui.watcher.LengthLimitWatcher;

import utils.App;
import utils.BarcodeUtil;
import utils.DensityUtil;
import utils.DeviceInfo;
import utils.InputUtil;
import utils.NamedThreadFactory;
import utils.PreferenceHelper;
import utils.PrinterConnection;
import utils.PrinterParameterUtils;
import utils.SerialExecutor;
import utils.StoragePaths;
import utils.ToastUtils;
import utils.ToastUtils.PrinterType;

/**
 * Clicks arrive from two places: the activity's own views through onClick, and the option pager's
 * fragments through onOptionClick.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, MainPageOneFragment.OptionClickListener {

	/**
	 * Static and public so other classes can reach the editing surface. Its children are the label
	 * elements, and their order must match printerParameter's unit list, because
	 * syncUnitsFromViews, deleteSelected and rotateAll walk both lists with the same index.
	 */
	public static AbsoluteLayout canvas;
	/**
	 * With 0, the canvas is 8 mm tall and grows in width, and renderCanvasBitmap turns the print
	 * image 90 degrees. With 1, the axes swap: the canvas is 8 mm wide, grows in height, and the
	 * image is not turned. The value comes from SettingDao or from a template's edit mode.
	 */
	public static int orientation;
	/**
	 * 0 lets the canvas grow along its long axis to fit its content, using WRAP_CONTENT plus a
	 * minimum size. Any other value fixes that axis to the length stored in SettingDao.
	 */
	public static int autoSize;
	private static final String logTag = MainActivity.class.getSimpleName();
	/**
	 * onOptionClick clears this flag when another option is chosen, and removes every child's
	 * highlight at the same time.
	 */
	public static boolean selectMode = false;
	/**
	 * Name of the template last loaded from an intent. The save dialog offers it as the default
	 * and skips the overwrite question when the user keeps it. It is static, so it outlives this
	 * activity instance.
	 */
	private static String saveName = "";

	/**
	 * Set when a template is parsed so that the end of loadFromIntent rebuilds views from its
	 * units; cleared once they are added.
	 */
	private boolean needLoadUnits;
	private PrinterParameter printerParameter;

	/**
	 * Label size in millimetres. In orientation 0, labelWidth is the template or setting width
	 * minus 4 and labelHeight is the length (30 with auto length). In orientation 1 the two roles
	 * swap.
	 */
	private int labelHeight;
	private int labelWidth;
	/**
	 * Canvas size in pixels. loadFromIntent sets the short side to 8 mm converted and the long
	 * side from the label length; initPrinterCommand replaces pixelHeight with the stored label
	 * length when that length is positive.
	 */
	private int pixelWidth;
	private int pixelHeight;

	/**
	 * Shared barcode state written by setBarcodeTypeLimits. A barcodeMaxLength of -1 means the
	 * typed input has no fixed digit count.
	 */
	private BarcodeFormat barcodeFormat;
	private int barcodeMaxLength;
	private boolean dirty;

	private LinearLayout codeMenu;
	private LinearLayout graphicsMenu;
	private LinearLayout scaleMenu;
	private LinearLayout alignMenu;

	private ImageButton barCodeButton;
	private ImageButton qrCodeButton;
	private ImageButton pdf417Button;
	private ImageButton lineButton;
	private ImageButton squareButton;
	private ImageButton circularButton;
	private ImageButton scalePlusButton;
	private ImageButton scaleMinusButton;
	private ImageButton verticalCenterButton;
	private ImageButton horizontalCenterButton;

	/**
	 * Image chosen in the gallery. handleImageResult uses it when a result intent carries no data
	 * URI.
	 */
	private Uri cropUri;
	private Bitmap cropBitmap;
	private TextView pageSizeText;
	private boolean pendingReset;
	/**
	 * Set from sendPrintJob until the last copy finishes, the user cancels, or the link closes.
	 * While it is set, togglePrint only shows a toast instead of starting a new job.
	 */
	private boolean isPrinting;
	/**
	 * Runs the connection attempts that connectBluetooth queues. releaseResources shuts it down.
	 */
	private SerialExecutor taskExecutor;
	private NamedThreadFactory threadFactory;
	/**
	 * Schedule that retries the Bluetooth link. Its own task shuts it down after the give-up tick.
	 */
	private ScheduledExecutorService reconnectExecutor;
	/**
	 * Counts ticks of the reconnect schedule. Connection attempts are made only while it is below
	 * 2.
	 */
	private int reconnectCount;
	/**
	 * Polls printer state once a second after a copy has been sent. The state broadcast or the
	 * final tick shuts it down.
	 */
	private ScheduledExecutorService printExecutor;
	private MLinearLayout mainLayout;
	/**
	 * Furthest far edge, in pixels, of any child along the long axis. The status monitor computes
	 * it and the 1030 handler uses it as the canvas minimum size.
	 */
	private int maxContentSize;
	private FrameLayout contentFrame;
	private FrameLayout toolbarFrame;
	/**
	 * Update details are kept in fields so that the storage-permission callback (request code 100)
	 * can start the download after the update dialog is gone.
	 */
	private int remoteVersionCode;
	private String remoteVersionName;
	private String remoteApkName;
	private String remoteOrientation;
	/**
	 * createCropUri sets it and createCropFile reads it back. The crop output must therefore be
	 * requested before its result is read.
	 */
	private String cropFileName;

	private LinearLayout previewLayout;
	private Button previewBackButton;
	private ImageView preImageView;
	private ImageView previewImageView;
	/**
	 * 0 or 1 selects which EscCommand raster method sendPrintJob uses. It is read from shared
	 * preferences at start and when returning from settings.
	 */
	private int algorithm;
	public static int direction;
	private MScrollView verticalScroll;
	private Button shopButton;
	private boolean hasPicture;
	private boolean promptEnabled;
	private ImageButton builtinPicturesButton;
	private ProgressBar loadingBar;
	private MHorizontalScrollView horizontalScroll;
	private GraduationView verticalRuler;
	private GraduationView horizontalRuler;
	/**
	 * Replaced by each reconnect attempt and by sendPrintData, which takes
	 * PrinterConnection.getCurrent().
	 */
	private PrinterConnection printerConnection;
	private Context context;
	private LinearLayout templateLayout;
	private LinearLayout previewButtonLayout;
	private LinearLayout stateLayout;
	private LinearLayout customLayout;
	private RelativeLayout mainTab;
	private ViewPager mainPager;
	private MainPageOneFragment optionFragment;
	private MainPageTwoFragment selectFragment;
	private MainPagerAdapter pagerAdapter;
	// 显示下方的小点
	private LinearLayout dotLayout;
	/**
	 * loadPreferences sets this to ESC. Saving and printing proceed only for that type.
	 */
	private PrinterType printerType;
	/**
	 * Created once by initPrinterCommand and reused for every job. It is cleared on the print
	 * thread before the image is added.
	 */
	private EscCommand escCommand;
	private Button linkStateButton;
	private App app;
	private LinearLayout containerLayout;
	private ArrayList<Fragment> fragments = new ArrayList<>();
	/**
	 * Copies still to print; 0 or below means idle, and togglePrint treats that as the start case.
	 * sendPrintData decrements it before each send.
	 */
	private int copiesLeft = 0;
	private int copies = 1;
	/**
	 * Pattern that numeric barcode content must match in createBarcodeBitmap. setBarcodeTypeLimits
	 * and parseBarcodeFormat set it as a side effect, so the call for the right type must come
	 * before encoding.
	 */
	private String barcodeRegex = "";
	String limitHint = "";
	private boolean loadedFromFile = false;
	/**
	 * Loop condition of the status monitor thread. releaseResources clears it so the loop ends.
	 */
	private boolean monitorRunning = true;
	private boolean canUpdateUi = true;
	/**
	 * Lets onCreate load the temporary plist left by the back-key save at most once per instance.
	 */
	private boolean tempFileAvailable = true;
	private String cameraPermission = Manifest.permission.CAMERA;
	private int defaultBarcodeIndexValue = 7;
	private int defaultPageCount = 2;
	/**
	 * When true, the no-template branch of loadFromIntent clears the canvas and creates a fresh
	 * default parameter instead of keeping the current units.
	 */
	private boolean isRestoring = false;
	// 1050: editing, 1040: previewing
	private int mode = 1050;
	/**
	 * syncUnitsFromViews sets this when any line mark uses mode 1, which makes getScreenOffset
	 * return 0. renderCanvasBitmap resets it before each sync.
	 */
	private boolean noMargin = false;

	/**
	 * Drives multi-copy printing. The reply to the state query sent by sendPrintData's schedule
	 * ends that schedule and, if copies remain, starts the next copy. The receiver is registered
	 * in onResume and removed in onPause, so replies that arrive while paused are not seen.
	 */
	private BroadcastReceiver printerStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action_query_printer_state")) {
				// The old schedule is shut down and dropped so that the next sendPrintData starts
				// a fresh one without the previous one still polling.
				if (printExecutor != null && !printExecutor.isShutdown()) {
					printExecutor.shutdown();
					printExecutor = null;
				}
				if (copiesLeft > 0) {
					startPrinting();
				}
			}
		}
	};

	/**
	 * Tracks the printer link. The connected case stores 2 in app.connectState, and the rest of
	 * the activity tests that value.
	 */
	private BroadcastReceiver connectStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.logError(logTag, action);
			if (action.equals("action_connect_state")) {
				switch (intent.getIntExtra("state", -1)) {
					// connection closed
					case 144:
						// The toast appears only if the link was up, so an attempt that never
						// connected closes without a message.
						if (app.connectState == 2) {
							Toast.makeText(context, R.string.disconn, Toast.LENGTH_SHORT).show();
						}
						// Any job in progress is abandoned: tools are re-enabled, remaining copies
						// dropped, the stored address cleared, and the progress bar hidden through
						// message 1008 with arg1 set to 1.
						setToolsEnabled(true);
						copiesLeft = 0;
						app.connectState = 0;
						app.printerAddress = "";
						uiHandler.obtainMessage(1008, 1, 0).sendToTarget();
						isPrinting = false;
						linkStateButton.setBackgroundResource(R.mipmap.disconn);
						// Releases the wake lock that startPrinting acquired, since no more copies
						// will be sent.
						DeviceInfo.releaseWakeLock();
						break;
					// connected
					case 1152:
						app.connectState = 2;
						linkStateButton.setBackgroundResource(R.mipmap.conn);
						Toast.makeText(context, String.format(getString(R.string.connect_success), app.printerName),
								Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
				}
			}
		}
	};

	/**
	 * Created on the main thread during construction. Messages posted from worker and executor
	 * threads are therefore handled here on the UI thread.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// update package downloaded
				case 135:
					// msg.obj carries the path of the downloaded package. installApk still checks
					// its package name and signatures before installing.
					installApk((String) msg.obj);
					break;
				// print state: arg1 == 0 while printing
				case 1008:
					if (msg.arg1 == 0) {
						loadingBar.setVisibility(View.VISIBLE);
					} else {
						loadingBar.setVisibility(View.GONE);
					}
					break;
				case 1009:
					// Marks the link as down without the job cleanup that connectStateReceiver
					// performs.
					linkStateButton.setBackgroundResource(R.mipmap.disconn);
					app.connectState = 0;
					break;
				case 1010:
					// Sent by sendPrintData when it finds no live connection.
					Toast.makeText(context, getString(R.string.str_conn_the_printer_first), Toast.LENGTH_SHORT).show();
					break;
				case 1011:
					// Sent by connectBluetooth's schedule when both attempts have failed.
					ToastUtils.showWithDuration(MainActivity.this, getString(R.string.str_please_conn_printer), Toast.LENGTH_SHORT);
					break;
				// refresh canvas size and rulers
				case 1030: {
					// arg1 is the label size in millimetres (labelWidth or labelHeight plus 4),
					// and arg2 is the canvas length in pixels, both posted by the status monitor.
					int count = canvas.getChildCount();
					canUpdateUi = false;
					for (int index = 0; index < count; index++) {
						// Redraws each image's highlight background from its own selected flag,
						// keeping the frame in step with the selection state.
						if (canvas.getChildAt(index) instanceof ScalableImageView) {
							ScalableImageView imageView = (ScalableImageView) canvas.getChildAt(index);
							if (imageView.getIsSetBackgroundresource()) {
								imageView.setBackgroundResource(R.drawable.view_background);
							} else {
								imageView.setBackgroundResource(0);
							}
						}
					}
					// With auto length, the canvas minimum grows to the furthest content edge, or
					// to 50 mm when the canvas is empty. In fixed-length mode the size set by
					// loadFromIntent is left alone.
					if (count > 0 && autoSize == 0) {
						if (orientation == 0) {
							canvas.setMinimumWidth(maxContentSize);
						} else {
							canvas.setMinimumHeight(maxContentSize);
						}
					} else if (count == 0 && autoSize == 0) {
						if (orientation == 0) {
							canvas.setMinimumWidth((int) DensityUtil.mmToPx(MainActivity.this, 50.0F));
						} else {
							canvas.setMinimumHeight((int) DensityUtil.mmToPx(MainActivity.this, 50.0F));
						}
					}
					// The layout request also applies layout-param edits made by
					// centerHorizontally and centerVertically.
					canvas.requestLayout();
					verticalRuler.setViewHeight(canvas.getMeasuredHeight());
					horizontalRuler.setViewWidth(canvas.getMeasuredWidth());
					// Example: labelWidth 8 gives arg1 12; if arg2 converts to 50 mm, the text
					// reads 12 x 68, because 18 mm is added to the measured length.
					pageSizeText.setText(getString(R.string.str_page_size) + msg.arg1 + " x "
							+ (Math.round(DensityUtil.pxToMm(MainActivity.this, msg.arg2)) + 18));
					canUpdateUi = true;
					break;
				}
				// save the printed template into history
				case 1050:
					try {
						String time = (String) msg.obj;
						// The time string from sendPrintData names a history folder. saveTemplate,
						// given a name other than "null", stores the parameter there as
						// content.plist in internal storage.
						saveTemplate(File.separator + time + File.separator + "content");
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Out parameter: applyBarcodeType writes the type name into it so that callers can build a
	 * unit with the same type the view received.
	 */
	public static class BarcodeInfo {
		public String barcodeType;
	}

	/**
	 * Clears every child's background, which is how selection highlights are drawn, so snapshots
	 * and prints carry no frames. Callers also run it just before highlightView so that only the
	 * new element stays selected. Returns false for an empty canvas, which startPrinting treats as
	 * a blank label. It also sets hasPicture when a picture element is present.
	 */
	private boolean prepareForCapture() {
		boolean objectsExist = true;

		canvas.setDrawingCacheEnabled(false);

		int childCount = canvas.getChildCount();
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				View aView = canvas.getChildAt(i);
				aView.setBackgroundResource(0);
				aView.setDrawingCacheEnabled(false);
				if (aView.getTag() == "PICTURE") {
					hasPicture = true;
				}
			}
		} else {
			objectsExist = false;
		}
		return objectsExist;
	}

	/**
	 * Rebuilds the view's drawing cache. If the cache is null, it falls back to
	 * renderCanvasBitmap, which also syncs units, adds the margin and may rotate the image.
	 */
	public Bitmap getViewBitmap(View view) {
		view.destroyDrawingCache();
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap == null ? renderCanvasBitmap() : bitmap;
	}

	/**
	 * Turns a shape view into a bitmap and places it as a GRAPH element in a 150 by 150 slot at
	 * the top-left corner. The shape parameters go into a graph unit appended in the same step,
	 * which keeps view and unit indices aligned. A null view adds nothing.
	 */
	private void addViewSnapshot(View view, int wide, int height, int lineWidth, int graphType) {
		if (view != null) {
			Bitmap viewBitmap = viewToBitmap(view);
			ScalableImageView imageView = new ScalableImageView(context, 4);
			imageView.setLayoutParams(new AbsoluteLayout.LayoutParams(150, 150, 0, 0));
			imageView.setImageBitmap(viewBitmap);
			imageView.setTag("GRAPH");

			canvas.addView(imageView);
			prepareForCapture();
			highlightView(imageView);

			UnitEntity unit = PrinterParameterUtils.createGraphUnit(graphType, wide, height, lineWidth,
					(int) imageView.getX(), (int) imageView.getY());
			printerParameter.addUnit(unit);
		}
	}

	/**
	 * Copies each child's state into the unit at the same index. Positions go from pixels to dp
	 * and text size to sp; addUnitView converts them back on load. The unit list must hold at
	 * least as many entries as there are children, in the same order, and every child must carry a
	 * String tag. Returns false only for an empty canvas, which saveTemplate uses to refuse saving
	 * nothing.
	 */
	@TargetApi(16)
	private boolean syncUnitsFromViews() {
		boolean isSuccess = false;
		int count = canvas.getChildCount();
		if (count != 0) {
			// The template records the orientation it was edited in; loadFromIntent reads it back.
			printerParameter.getOptionalCommand().setEditMode(orientation);
			for (int index = 0; index < count; index++) {
				View aView = canvas.getChildAt(index);
				String tag = (String) aView.getTag();
				if (tag.equals("TEXT")) {
					DragTextView dragTextView = (DragTextView) aView;
					UnitEntity unit = printerParameter.getUnit().get(index);
					unit.setContent(dragTextView.getContent());
					unit.setFontSize(DensityUtil.pxToSp(this, dragTextView.getTextSize()));
					unit.setFontStyle(dragTextView.getFontStyle());
					unit.setFontType(dragTextView.getFontType());
					unit.setX((int) DensityUtil.pxToDp(this, dragTextView.getX()));
					unit.setY((int) DensityUtil.pxToDp(this, dragTextView.getY()));
					unit.setScaleY(dragTextView.getScaleY());
					unit.setScaleX(dragTextView.getScaleX());
					unit.setDegree(dragTextView.getRotation());
					unit.setColumn(dragTextView.getColumn());
					unit.setLineSpacing((int) dragTextView.getLineSpacingExtra());
				} else if (tag.equals("LINEMARK")) {
					LineMarkImageView imageView = (LineMarkImageView) aView;
					UnitEntity unit = printerParameter.getUnit().get(index);
					unit.setLength(imageView.getLength());
					unit.setContent(imageView.getText());
					unit.setLinemode(imageView.getLinemode());
					unit.setFontSize(imageView.getFontSize());
					// Mode 1 line marks switch off the extra print margin; see getScreenOffset.
					if (imageView.getLinemode() == 1) {
						noMargin = true;
					}
				} else if (tag.equals("BARCODE")) {
					ScalableImageView imageView = (ScalableImageView) aView;
					UnitEntity unit = printerParameter.getUnit().get(index);
					unit.setCodeType(imageView.getBarcodeType());
					unit.setX((int) DensityUtil.pxToDp(this, imageView.getX()));
					unit.setY((int) DensityUtil.pxToDp(this, imageView.getY()));
					unit.setShowContent(imageView.isShowContent());
					unit.setCode(imageView.getBarcodeNumber());
					// The stored size is the bitmap's size before view scaling, and the scale
					// factors are saved separately. A view without a bitmap keeps its previous
					// size.
					if (imageView.getImageBitmap() != null) {
						unit.setViewWidth((int) DensityUtil.pxToDp(this, imageView.getImageBitmap().getWidth()));
						unit.setViewHeight((int) DensityUtil.pxToDp(this, imageView.getImageBitmap().getHeight()));
					}
					unit.setScaleX(imageView.getScaleX());
					unit.setScaleY(imageView.getScaleY());
					unit.setDegree(imageView.getDegree());
				} else if (tag.equals("QRCODE")) {
					ScalableImageView imageView = (ScalableImageView) aView;
					UnitEntity unit = printerParameter.getUnit().get(index);
					unit.setCodeType(imageView.getBarcodeType());
					unit.setX((int) DensityUtil.pxToDp(this, imageView.getX()));
					unit.setY((int) DensityUtil.pxToDp(this, imageView.getY()));
					unit.setCode(imageView.getBarcodeNumber());
					if (imageView.getImageBitmap() != null) {
						unit.setViewWidth((int) DensityUtil.pxToDp(this, imageView.getImageBitmap().getWidth()));
						unit.setViewHeight((int) DensityUtil.pxToDp(this, imageView.getImageBitmap().getHeight()));
					}
					unit.setScaleX(imageView.getScaleX());
					unit.setScaleY(imageView.getScaleY());
					unit.setDegree(imageView.getDegree());
				} else if (tag.equals("PICTURE")) {
					ScalableImageView imageView = (ScalableImageView) aView;
					UnitEntity unit = printerParameter.getUnit().get(index);
					int x = (int) DensityUtil.pxToDp(this, imageView.getX());
					int y = (int) DensityUtil.pxToDp(this, imageView.getY());
					unit.setX(x);
					unit.setY(y);
					if (imageView.getImageBitmap() != null) {
						unit.setViewWidth((int) DensityUtil.pxToDp(this, imageView.getImageBitmap().getWidth()));
						unit.setViewHeight((int) DensityUtil.pxToDp(this, imageView.getImageBitmap().getHeight()));
					}
					unit.setScaleX(imageView.getScaleX());
					unit.setScaleY(imageView.getScaleY());
					unit.setDegree(imageView.getDegree());
				} else if (tag.equals("RESIMAGE")) {
					ScalableImageView imageView = (ScalableImageView) aView;
					UnitEntity unit = printerParameter.getUnit().get(index);
					unit.setX((int) DensityUtil.pxToDp(this, imageView.getX()));
					unit.setY((int) DensityUtil.pxToDp(this, imageView.getY()));
					if (imageView.getImageBitmap() != null) {
						unit.setViewWidth((int) DensityUtil.pxToDp(this, imageView.getImageBitmap().getWidth()));
						unit.setViewHeight((int) DensityUtil.pxToDp(this, imageView.getImageBitmap().getHeight()));
					}
					unit.setPath(imageView.getPath());
					unit.setScaleX(imageView.getScaleX());
					unit.setScaleY(imageView.getScaleY());
					unit.setDegree(imageView.getDegree());
				} else if (tag.equals("GRAPH")) {
					ScalableImageView imageView = (ScalableImageView) aView;
					UnitEntity unit = printerParameter.getUnit().get(index);
					unit.setX((int) DensityUtil.pxToDp(this, imageView.getX()));
					unit.setY((int) DensityUtil.pxToDp(this, imageView.getY()));
					Bitmap bitmap = imageView.getImageBitmap();
					if (bitmap != null) {
						unit.setViewWidth((int) DensityUtil.pxToDp(this, bitmap.getWidth()));
						unit.setViewHeight((int) DensityUtil.pxToDp(this, bitmap.getHeight()));
					}
					Log.e(logTag, "scale x = " + imageView.getScaleX() + "\tscale y = " + imageView.getScaleY());
					unit.setScaleX(imageView.getScaleX());
					unit.setScaleY(imageView.getScaleY());
					unit.setDegree(imageView.getDegree());
				}
			}
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * Switches to preview mode. It clears highlights, shows a snapshot of the canvas, and hides
	 * and disables the editing controls; hidePreview reverses each of these steps.
	 */
	private void showPreview() {
		mode = 1040;
		prepareForCapture();
		previewLayout.setVisibility(View.VISIBLE);
		preImageView.setImageBitmap(getViewBitmap(canvas));
		canvas.setVisibility(View.INVISIBLE);
		templateLayout.setVisibility(View.INVISIBLE);
		previewButtonLayout.setVisibility(View.INVISIBLE);
		stateLayout.setVisibility(View.INVISIBLE);
		customLayout.setVisibility(View.INVISIBLE);

		templateLayout.setEnabled(false);
		previewButtonLayout.setEnabled(false);
		stateLayout.setEnabled(false);
		customLayout.setEnabled(false);
	}

	// 开始打印，打印中再次点击可取消
	private void togglePrint() {
		// Start case: copiesLeft is set to 1, then initPrinterCommand replaces it with the stored
		// copy count when that count is 0 or above. A stored count below 0 therefore leaves one
		// copy.
		if (copiesLeft <= 0) {
			copiesLeft = 1;
			initPrinterCommand();
			// A job still marked as printing blocks a new start; the user only gets a toast.
			if (!isPrinting) {
				setToolsEnabled(false);
				startPrinting();
			} else {
				Toast.makeText(context, getString(R.string.str_printing), Toast.LENGTH_SHORT).show();
			}
		} else {
			// While copies remain, the same button offers cancellation instead of starting.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_info_black_24dp)
					.setTitle(getString(R.string.str_warning))
					.setMessage(getString(R.string.str_cancel_print_message))
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
						}
					})
					.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Zeroing copiesLeft makes the next tick of a running print schedule
							// send the closing bytes and stop polling.
							copiesLeft = 0;
							isPrinting = false;
							setToolsEnabled(true);
							uiHandler.obtainMessage(1008, 1, 0).sendToTarget();
							DeviceInfo.releaseWakeLock();
						}
					})
					.show();
		}
	}

	/**
	 * A wake lock is held for the job and released when it ends, is cancelled, or the link drops.
	 * A blank canvas resets the copy count and re-enables the tools without printing.
	 */
	private void startPrinting() {
		if (prepareForCapture()) {
			DeviceInfo.acquireWakeLock(this, "mainActivity");
			sendPrintJob();
		} else {
			copiesLeft = 0;
			setToolsEnabled(true);
			Toast.makeText(context, getResources().getString(R.string.str_label_blank), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds the print image. It syncs units first, which decides noMargin, then draws the canvas
	 * onto a white bitmap extended by getScreenOffset along the long axis, and in orientation 0
	 * turns it 90 degrees. Example: a 400 x 64 px canvas with a 96 px offset gives 496 x 64, which
	 * becomes 64 x 496 after the turn.
	 */
	private Bitmap renderCanvasBitmap() {
		canvas.buildDrawingCache();
		// Reset before syncing so that the flag reflects only the line marks present now.
		noMargin = false;
		syncUnitsFromViews();
		int bWidth;
		int bHeight;
		if (orientation == 0) {
			bWidth = canvas.getWidth() + getScreenOffset();
			bHeight = canvas.getHeight();
		} else {
			bWidth = canvas.getWidth();
			bHeight = canvas.getHeight() + getScreenOffset();
		}
		Bitmap b = Bitmap.createBitmap(bWidth, bHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// A new ARGB bitmap starts fully transparent. This fill gives the margin and any area the
		// canvas leaves undrawn a white background.
		c.drawRGB(255, 255, 255);
		canvas.draw(c);
		if (orientation == 0) {
			Matrix m = new Matrix();
			m.setRotate(90, 0, 0);
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		}
		return b;
	}

	/**
	 * Shows the progress bar and renders on the calling thread, because rendering touches views.
	 * The raster command is built and sent on a new thread. Only the ESC printer type is handled.
	 */
	private void sendPrintJob() {
		isPrinting = true;
		uiHandler.obtainMessage(1008, 0, 0).sendToTarget();
		if (printerType == PrinterType.ESC) {
			final Bitmap bitmap = renderCanvasBitmap();
			new Thread() {
				@Override
				public void run() {
					// Clearing discards whatever initPrinterCommand added, so the command sent
					// holds only the raster image added below.
					escCommand.getCommand().clear();
					Log.e("TAG", "mAlgorithm = " + algorithm + "\neditOrientation = " + orientation);
					// The label size picks the width argument: 8 gives 64, 5 gives 60, 2 gives 42.
					// The check uses labelWidth in orientation 0 and labelHeight in orientation 1.
					// Any other size adds no image, and the empty command is still sent. Example:
					// a template width of 12 gives labelWidth 8 and so 64.
					if (algorithm == 0) {
						if (orientation == 0) {
							if (labelWidth == 8) {
								escCommand.addOriginRastBitImage(bitmap, 64);
							} else if (labelWidth == 5) {
								escCommand.addOriginRastBitImage(bitmap, 60);
							} else if (labelWidth == 2) {
								escCommand.addOriginRastBitImage(bitmap, 42);
							}
						} else {
							if (labelHeight == 8) {
								escCommand.addOriginRastBitImage(bitmap, 64);
							} else if (labelHeight == 5) {
								escCommand.addOriginRastBitImage(bitmap, 60);
							} else if (labelHeight == 2) {
								escCommand.addOriginRastBitImage(bitmap, 42);
							}
						}
					} else if (algorithm == 1) {
						if (orientation == 0) {
							if (labelWidth == 8) {
								escCommand.addRastBitImageWithMethod(bitmap, 64, 0, 2);
							} else if (labelWidth == 5) {
								escCommand.addRastBitImageWithMethod(bitmap, 60, 0, 2);
							} else if (labelWidth == 2) {
								escCommand.addRastBitImageWithMethod(bitmap, 42, 0, 2);
							}
						} else {
							if (labelHeight == 8) {
								escCommand.addRastBitImageWithMethod(bitmap, 64, 0, 2);
							} else if (labelHeight == 5) {
								escCommand.addRastBitImageWithMethod(bitmap, 60, 0, 2);
							} else if (labelHeight == 2) {
								escCommand.addRastBitImageWithMethod(bitmap, 42, 0, 2);
							}
						}
					}

					// Waits on the synchronized sendPrintData, which also schedules the state
					// polling.
					sendPrintData(escCommand.getCommand(), bitmap);
					if (pendingReset && !promptEnabled) {
						algorithm = 0;
						pendingReset = false;
					}
				}
			}.start();
		}
	}

	/**
	 * Creates the command buffer once and re-reads the copy and length settings for each job. A
	 * positive stored length replaces pixelHeight.
	 */
	private void initPrinterCommand() {
		if (escCommand == null) {
			escCommand = new EscCommand();
		}
		escCommand.getCommand().clear();
		escCommand.addInitializePrinter();
		escCommand.addSetBarcodeWidth((byte) 1);
		int nLabelCopy = SettingDao.getCopy(this);
		int nLabelLength = SettingDao.getLength(this);
		if (nLabelCopy >= 0) {
			copiesLeft = nLabelCopy;
		}
		if (nLabelLength > 0) {
			pixelHeight = nLabelLength;
		}
		copies = SettingDao.getCopy(this);
	}

	/**
	 * Returns to editing mode and restores the visibility and enabled state of the controls that
	 * showPreview hid.
	 */
	private void hidePreview() {
		mode = 1050;
		canvas.setVisibility(View.VISIBLE);
		previewLayout.setVisibility(View.GONE);
		templateLayout.setVisibility(View.VISIBLE);
		previewButtonLayout.setVisibility(View.VISIBLE);
		stateLayout.setVisibility(View.VISIBLE);
		customLayout.setVisibility(View.VISIBLE);

		templateLayout.setEnabled(true);
		previewButtonLayout.setEnabled(true);
		stateLayout.setEnabled(true);
		customLayout.setEnabled(true);
	}

	// 连接上次使用的蓝牙打印机，最多重试两次
	private void connectBluetooth() {
		final String macAddress = SettingDao.getConnLastPrinterBleAddress(this);
		String deviceName = SettingDao.getConnLastPrinterBleName(this);
		if (TextUtils.isEmpty(macAddress) && TextUtils.isEmpty(deviceName)) {
			ToastUtils.showWithDuration(this, getString(R.string.str_please_conn_printer), Toast.LENGTH_SHORT);
		} else {
			printerConnection = new PrinterConnection.Builder()
					.setConnectMethod(PrinterConnection.ConnectMethod.BLUETOOTH)
					.setMacAddress(macAddress)
					.build();
			// App-wide fields let other screens and the receivers see which printer is targeted.
			app.printerAddress = macAddress;
			app.printerName = deviceName;
			reconnectExecutor = new ScheduledThreadPoolExecutor(2, threadFactory);
			reconnectExecutor.scheduleAtFixedRate(threadFactory.newThread(new Runnable() {
				@Override
				public void run() {
					if (reconnectCount < 2) {
						if (app.connectState != 2) {
							taskExecutor.submit(threadFactory.newThread(new Runnable() {
								@Override
								public void run() {
									// Each attempt closes the previous connection object before
									// building a new one, so the old one is not left open.
									if (printerConnection != null) {
										printerConnection.close();
									}
									printerConnection = new PrinterConnection.Builder()
											.setConnectMethod(PrinterConnection.ConnectMethod.BLUETOOTH)
											.setMacAddress(macAddress)
											.build();
									printerConnection.connect();
								}
							}));
						}
					} else {
						if (app.connectState != 2) {
							if (printerConnection != null) {
								printerConnection.close();
								app.printerAddress = "";
							}
							uiHandler.obtainMessage(1011).sendToTarget();
						}
						reconnectExecutor.shutdown();
					}
					reconnectCount++;
				}
			}), 2L, 2L, TimeUnit.SECONDS);
		}
	}

	/**
	 * Acts only on selected children: images by their selected flag, text views by having a
	 * background. Text is moved by editing its layout params in place, so x = width/2 -
	 * viewWidth/2; for example, a 400 px canvas and 100 px text give x 150. A toast appears when
	 * nothing is selected.
	 */
	private void centerHorizontally() {
		int width = canvas.getMeasuredWidth();
		boolean hasSelected = false;

		for (int index = 0; index < canvas.getChildCount(); index++) {
			View aView = canvas.getChildAt(index);
			if (aView != null) {
				if (aView instanceof ScalableImageView) {
					ScalableImageView imageView = (ScalableImageView) aView;
					if (!imageView.getIsSetBackgroundresource()) {
						continue;
					}
					imageView.setPositionX(width / 2);
				} else {
					if (!(aView instanceof DragTextView) || aView.getBackground() == null) {
						continue;
					}
					int imageWidth = aView.getWidth();
					AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) aView.getLayoutParams();
					params.x = width / 2 - imageWidth / 2;
					// y is copied from the current position so that only x changes.
					params.y = (int) aView.getY();
				}
				hasSelected = true;
			}
		}
		if (!hasSelected) {
			Toast.makeText(this, "请选择需要操作的控件", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same selection rules as centerHorizontally, applied on the vertical axis. For text, y =
	 * height/2 - viewHeight/2; for example, a 64 px canvas and 20 px text give y 22. x is kept at
	 * its current position.
	 */
	private void centerVertically() {
		int height = canvas.getMeasuredHeight();
		boolean hasSelected = false;

		for (int i = 0; i < canvas.getChildCount(); i++) {
			View child = canvas.getChildAt(i);
			if (child != null) {
				if (child instanceof ScalableImageView) {
					ScalableImageView imageView = (ScalableImageView) child;
					if (!imageView.getIsSetBackgroundresource()) {
						continue;
					}
					imageView.setPositionY(height / 2);
				} else {
					if (!(child instanceof DragTextView) || child.getBackground() == null) {
						continue;
					}
					int h = child.getHeight();
					AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) child.getLayoutParams();
					lp.x = (int) child.getX();
					lp.y = height / 2 - h / 2;
				}
				hasSelected = true;
			}
		}
		if (!hasSelected) {
			Toast.makeText(this, "请选择需要操作的控件", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs loading again with isRestoring set. Unless the launch intent names a template, this
	 * clears the canvas and replaces the current parameter with a fresh default.
	 */
	private void reloadFromIntent() {
		isRestoring = true;
		loadFromIntent(getIntent());
		isRestoring = false;
	}

	/**
	 * The result returns as request 1004, which handleImageResult turns into a crop step.
	 */
	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, 1004);
	}

	/**
	 * Rebuilds the crop output path from cropFileName, which createCropUri must already have set.
	 */
	private File createCropFile() {
		String SDPATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "epaste";
		File cropFile = new File(SDPATH, "crop");
		if (!cropFile.exists()) {
			cropFile.mkdir();
		}

		return new File(cropFile, cropFileName);
	}

	/**
	 * A millisecond timestamp names each crop output, so repeated crops write separate files in
	 * the crop folder.
	 */
	private Uri createCropUri() {
		String SDPATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "epaste";
		File cropFile = new File(SDPATH, "crop");
		if (!cropFile.exists()) {
			cropFile.mkdirs();
		}
		cropFileName = System.currentTimeMillis() + ".png";

		return Uri.fromFile(new File(cropFile, cropFileName));
	}

	/**
	 * Removes each selected child together with the unit at the same index. The index steps back
	 * after each removal because the later children shift down one place; without that step, the
	 * child after a removed one would be skipped.
	 */
	private void deleteSelected() {
		List<ScalableImageView> imageViews = new ArrayList<ScalableImageView>();
		List<DragTextView> dragTextViews = new ArrayList<DragTextView>();
		for (int index = 0; index < canvas.getChildCount(); index++) {
			View aView = canvas.getChildAt(index);
			if (aView != null && aView instanceof ScalableImageView) {
				ScalableImageView imageView = (ScalableImageView) aView;
				if (imageView.getIsSetBackgroundresource()) {
					canvas.removeView(aView);
					printerParameter.getUnit().remove(index);
					index--;
				}
			} else if (aView != null && aView.getBackground() != null) {
				canvas.removeView(aView);
				printerParameter.getUnit().remove(index);
				index--;
			}
		}
	}

	/**
	 * Turns each selected element by 90 degrees. For images, the view records its own rotation and
	 * then gets its current bitmap redrawn through a 90-degree matrix. Text views rotate about
	 * their centre, using the unit's stored angle plus 90, mod 360; for example, 270 becomes 0.
	 * Each unit's degree is updated at once.
	 */
	private void rotateAll() {
		for (int index = 0; index < canvas.getChildCount(); index++) {
			View aView = canvas.getChildAt(index);
			if (aView != null) {
				if (aView instanceof ScalableImageView) {
					ScalableImageView imageView = (ScalableImageView) aView;
					if (imageView.getIsSetBackgroundresource()) {
						Matrix m = new Matrix();
						m.postRotate(90);
						imageView.rotate();
						Bitmap bitmap = imageView.getImageBitmap();
						imageView.setImageWithMode(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true),
								(int) imageView.getDegree());
						if (imageView.getType() == 2) {
							imageView.invalidate();
						}
						printerParameter.getUnit().get(index).setDegree(imageView.getDegree());
					}
				} else if (aView instanceof DragTextView && aView.getBackground() != null) {
					DragTextView dragTextView = (DragTextView) aView;
					float degree = printerParameter.getUnit().get(index).getDegree() + 90;
					dragTextView.setPivotX(aView.getWidth() / 2);
					dragTextView.setPivotY(aView.getHeight() / 2);
					dragTextView.setRotation(degree % 360);
					dragTextView.invalidate();
					printerParameter.getUnit().get(index).setDegree(dragTextView.getRotation());
				}
			}
		}
	}

	/**
	 * Scales each selected element up: images through their own zoomIn and text through
	 * enlargeText. Units take up the new scale or size at the next sync.
	 */
	private void zoomIn() {
		for (int index = 0; index < canvas.getChildCount(); index++) {
			View aView = canvas.getChildAt(index);
			if (aView != null && aView instanceof ScalableImageView) {
				ScalableImageView imageView = (ScalableImageView) aView;
				if (imageView.getIsSetBackgroundresource()) {
					imageView.zoomIn();
				}
			} else if (aView != null && aView instanceof DragTextView) {
				DragTextView dragTextView = (DragTextView) aView;
				if (dragTextView.isBackgroundSet()) {
					dragTextView.enlargeText();
				}
			}
		}
	}

	/**
	 * Mirror of zoomIn for the selected elements, shrinking images and text instead.
	 */
	private void zoomOut() {
		for (int index = 0; index < canvas.getChildCount(); index++) {
			View aView = canvas.getChildAt(index);
			if (aView != null && aView instanceof ScalableImageView) {
				ScalableImageView imageView = (ScalableImageView) aView;
				if (imageView.getIsSetBackgroundresource()) {
					imageView.zoomOut();
				}
			} else if (aView != null && aView instanceof DragTextView) {
				DragTextView dragTextView = (DragTextView) aView;
				if (dragTextView.isBackgroundSet()) {
					dragTextView.shrinkText();
				}
			}
		}
	}

	/**
	 * The scan result comes back as request 1006 and is turned into a barcode element.
	 */
	private void startScan() {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, 1006);
	}

	/**
	 * Writes a PNG snapshot of the canvas next to a saved template, creating the folder if needed.
	 * Any failure is only logged.
	 */
	private void saveCanvasPng(String path, String name) {
		try {
			Bitmap canvasBitmap = captureView(canvas);
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			File pngFile = new File(path + File.separator + name);
			FileOutputStream out = new FileOutputStream(pngFile);
			canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Edits an existing line mark, starting from the view's own values. On confirm, with all three
	 * fields filled, the view's bitmap is rebuilt and the units are synced, so the change reaches
	 * the template at once. Length and font size are parsed as integers.
	 */
	private void showLineMarkDialog(View markImageView) {
		final LineMarkImageView lineMarkImageView = (LineMarkImageView) markImageView;
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.line_mark_dialog, null);
		dialog.setView(view);
		dialog.setTitle(getString(R.string.str_Change_Linemark));
		final Spinner sn = (Spinner) view.findViewById(R.id.sn);
		final EditText textInput = (EditText) view.findViewById(R.id.et1);
		final EditText lengthInput = (EditText) view.findViewById(R.id.et2);
		final EditText fontSizeInput = (EditText) view.findViewById(R.id.et3);
		final TextView lengthTv = (TextView) view.findViewById(R.id.length_str);
		textInput.setText(lineMarkImageView.getText());
		lengthInput.setText("" + lineMarkImageView.getLength());

		// The length label switches between line length and text count with the mode, matching the
		// two layouts of createTiledTextBitmap.
		sn.setSelection(lineMarkImageView.getLinemode(), true);
		if (lineMarkImageView.getLinemode() == 0) {
			lengthTv.setText(getString(R.string.str_LineLength));
		} else {
			lengthTv.setText(getString(R.string.str_TextNumber));
		}
		fontSizeInput.setText("" + lineMarkImageView.getFontSize());

		sn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowId) {
				Toast.makeText(MainActivity.this, "" + position, Toast.LENGTH_SHORT).show();
				if (position == 0) {
					lengthTv.setText(getString(R.string.str_LineLength));
				} else {
					lengthTv.setText(getString(R.string.str_TextNumber));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		dialog.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				String text = textInput.getText().toString().trim();
				String length = lengthInput.getText().toString().trim();
				String fontSize = fontSizeInput.getText().toString().trim();
				if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(length) && !TextUtils.isEmpty(fontSize)) {
					lineMarkImageView.setText(text);
					lineMarkImageView.setLength(Integer.parseInt(length));
					lineMarkImageView.setLinemode(sn.getSelectedItemPosition());
					lineMarkImageView.setFontSize(Integer.parseInt(fontSize));
					lineMarkImageView.setImageBitmap(createTiledTextBitmap(text, Integer.parseInt(length),
							sn.getSelectedItemPosition(), Integer.parseInt(fontSize)));
					syncUnitsFromViews();
				}
			}
		});
		dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	/**
	 * Opens only for an existing text view; a null view shows nothing. Confirm applies size,
	 * style, font, line spacing and content directly to the view, plus the column layout in
	 * orientation 1. Units change only at the next sync.
	 */
	@TargetApi(16)
	private void showTextEditDialog(View textView) {
		View view = View.inflate(this, R.layout.dialog_text_a, null);
		final EditText etContent = (EditText) view.findViewById(R.id.et_content);//输入内容
		final Spinner spType = (Spinner) view.findViewById(R.id.sp_type);//输入字体类型
		final Spinner spStyle = (Spinner) view.findViewById(R.id.sp_style);//输入字体风格
		final Spinner spList = (Spinner) view.findViewById(R.id.sp_list);//选择列数
		final EditText etTextSize = (EditText) view.findViewById(R.id.et_textSize);//输入字号
		TextView tv_textline = (TextView) view.findViewById(R.id.tv_textline);
		final EditText etLineSpacing = (EditText) view.findViewById(R.id.et_lineSpacing);//输入行间距

		ArrayAdapter<CharSequence> spTypeAdapter = ArrayAdapter.createFromResource(this, R.array.array_text_type, R.layout.spinner);
		spTypeAdapter.setDropDownViewResource(R.layout.custom_spinner_item_a);
		ArrayAdapter<CharSequence> spStyleAdapter = ArrayAdapter.createFromResource(this, R.array.array_text_style, R.layout.spinner);
		spStyleAdapter.setDropDownViewResource(R.layout.custom_spinner_item_a);
		ArrayAdapter<CharSequence> listAdapter = ArrayAdapter.createFromResource(this, R.array.array_text_lines, R.layout.spinner);
		spType.setAdapter(spTypeAdapter);
		spStyle.setAdapter(spStyleAdapter);
		spList.setAdapter(listAdapter);
		// Columns apply only in orientation 1, so the column controls are hidden otherwise.
		if (orientation == 0) {
			tv_textline.setVisibility(View.GONE);
			spList.setVisibility(View.GONE);
		}
		if (textView != null) {
			final DragTextView dragTextView = (DragTextView) textView;
			etContent.setText(dragTextView.getContent().toString());
			etContent.setSelection(dragTextView.getContent().length());
			etLineSpacing.setText(String.valueOf((int) dragTextView.getLineSpacingExtra()));

			// The size field is watched with LengthLimitWatcher(50). When it reports an excess, a
			// toast shows and the field is set to the value it passes back.
			etTextSize.addTextChangedListener(new LengthLimitWatcher(50).setOnLimitListener(new LengthLimitWatcher.OnLimitListener() {
				@Override
				public void onLimit(String excess) {
					Toast.makeText(context, getString(R.string.str_text_size_prompt), Toast.LENGTH_SHORT).show();
					etTextSize.setText(excess);
					etTextSize.setSelection(etTextSize.getText().length());
				}
			}));
			// Size is shown in sp, the same unit syncUnitsFromViews stores.
			etTextSize.setText("" + DensityUtil.pxToSp(this, dragTextView.getTextSize()));

			spType.setSelection(fontTypeIndex(dragTextView.getFontType()));
			spStyle.setSelection(dragTextView.getFontStyle());
			// Column c maps to spinner position c-1. A column of 0 or below, including the -1
			// stored for the last entry, maps to position 3.
			int sel = 0;
			if (orientation == 1) {
				sel = dragTextView.getColumn() - 1;
				if (sel < 0) {
					sel = 3;
				}
			}
			spList.setSelection(sel);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(view);
			builder.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
				@TargetApi(16)
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int fontStyle = spStyle.getSelectedItemPosition();
					String fontType = spType.getSelectedItem().toString();
					String content;
					if (!TextUtils.isEmpty(etTextSize.getText().toString())) {
						float size = Float.valueOf(etTextSize.getText().toString().trim());
						// !(size > 7) is also true for NaN, so any value of 7 or less, or not a
						// number, becomes 7; for example, 5 becomes 7.
						if (!(size > 7)) {
							size = 7;
						}
						dragTextView.setTextSize(size);
					}
					dragTextView.setFontStyle(fontStyle);
					dragTextView.setFontType(fontType);
					dragTextView.setTypeface(loadTypeface(fontType), fontStyle);
					if (!TextUtils.isEmpty(etLineSpacing.getText().toString())) {
						dragTextView.setLineSpacing(Integer.parseInt(etLineSpacing.getText().toString().trim()), dragTextView.getLineSpacingMultiplier());
					}
					content = etContent.getText().toString();
					dragTextView.setContent(content);

					if (orientation == 1) {
						int selection;
						// Positions 0 to 2 give 1 to 3 columns. Position 3 stores -1, which the
						// opening code maps back to position 3.
						if (spList.getSelectedItemPosition() + 1 > 3) {
							selection = -1;
						} else {
							selection = spList.getSelectedItemPosition() + 1;
						}
						content = DeviceInfo.formatColumns(etContent.getText().toString().trim(), selection);
						dragTextView.setColumn(selection);// 设置列
					}
					dragTextView.setText(content);
					canvas.invalidate();
				}
			});
			builder.show();
		}
	}

	/**
	 * Maps a font name to its spinner position. The order must match array_text_type for the
	 * dialog to preselect the current font. Unknown names give 0.
	 */
	private int fontTypeIndex(String type) {
		int index = 0;
		switch (type) {
			case "Sans-serif":
				index = 1;
				break;
			case "Serif":
				index = 2;
				break;
			case "Monospace":
				index = 3;
				break;
			case "Default":
			default:
				break;
		}
		return index;
	}

	/**
	 * Places the view at 0,0; callers set layout params or the position afterwards.
	 */
	private DragTextView createTextView(String contentText, int fontSize, int fontStyle, String fontType, int scaleX, int scaleY, float degree) {
		return this.createTextView(contentText, fontSize, fontStyle, fontType, scaleX, scaleY, 0, 0, degree);
	}

	/**
	 * Builds a text element tagged TEXT. The content is kept through setContent, while callers set
	 * the displayed text, which can differ from it after column formatting.
	 */
	private DragTextView createTextView(String contentText, int fontSize, int fontStyle, String fontType, int scaleX, int scaleY, int positionX, int positionY, float degree) {
		Typeface typeFace = loadTypeface(fontType);
		DragTextView textView = new DragTextView(context);
		textView.setTypeface(typeFace, fontStyle);
		textView.setFontStyle(fontStyle);
		textView.setFontType(fontType);
		textView.setContent(contentText);
		textView.setScaleX(scaleX);
		textView.setScaleY(scaleY);
		textView.setTextColor(getResources().getColor(R.color.black));
		textView.setX(positionX);
		textView.setY(positionY);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

		// An empty listener still marks the view as clickable.
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		textView.setTag("TEXT");
		return textView;
	}

	/**
	 * "Default" and any unknown name load the kt.ttf asset on every call; the other three names
	 * use system typefaces.
	 */
	private Typeface loadTypeface(String fontType) {
		Typeface typeFace;
		switch (fontType) {
			case "Default":
				typeFace = Typeface.createFromAsset(getAssets(), "kt.ttf");
				break;
			case "Sans-serif":
				typeFace = Typeface.SANS_SERIF;
				break;
			case "Serif":
				typeFace = Typeface.SERIF;
				break;
			case "Monospace":
				typeFace = Typeface.MONOSPACE;
				break;
			default:
				typeFace = Typeface.createFromAsset(getAssets(), "kt.ttf");
				break;
		}
		return typeFace;
	}

	/**
	 * Edits an existing barcode. setBarcodeTypeLimits runs with the view's own type, so confirm
	 * encodes with the barcodeFormat field set there, not the format parameter. The regex checked
	 * in createBarcodeBitmap follows that type too.
	 */
	private void showBarcodeDialog(final View barcodeImageView, BarcodeFormat format) throws WriterException {
		View view = View.inflate(this, R.layout.dialog_add_barcode, null);
		final EditText etBarcode = (EditText) view.findViewById(R.id.etBarcode);
		final CheckBox cbShowDesc = (CheckBox) view.findViewById(R.id.cb_showDescText);

		// Digit-only formats get a number keyboard; the others get text input.
		if (format != BarcodeFormat.EAN_8 && format != BarcodeFormat.EAN_13 && format != BarcodeFormat.UPC_A
				&& format != BarcodeFormat.ITF && format != BarcodeFormat.CODE_39) {
			etBarcode.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			etBarcode.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		final ScalableImageView imageView = (ScalableImageView) barcodeImageView;
		int defaultBarcode;
		if (barcodeImageView != null) {
			cbShowDesc.setChecked(imageView.isShowContent());
			String barcodeContent = imageView.getBarcodeNumber();
			if (format != BarcodeFormat.EAN_8 && format != BarcodeFormat.EAN_13 && format != BarcodeFormat.UPC_A) {
				etBarcode.setText(barcodeContent);
				etBarcode.setSelection(barcodeContent.length());
			} else {
				// 去掉校验位
				etBarcode.setText(barcodeContent.substring(0, barcodeContent.length() - 1));
				etBarcode.setSelection(imageView.getBarcodeNumber().length() - 1);
			}
			defaultBarcode = barcodeTypeIndex(imageView.getBarcodeType());
		} else {
			defaultBarcode = 0;
		}

		// A view with an unknown type falls back to index 0, the EAN-8 limits.
		setBarcodeTypeLimits(defaultBarcode);
		etBarcode.setHint(limitHint);

		// Fixed-length types cap input at their digit count, for example 7 for EAN-8. The others
		// allow 100 characters for CODE39 and CODE128, and then InputUtil applies a 1 to 30 limit.
		if (barcodeMaxLength != -1) {
			etBarcode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(barcodeMaxLength)});
			etBarcode.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			if (barcodeFormat == BarcodeFormat.CODE_39) {
				etBarcode.setInputType(InputType.TYPE_CLASS_NUMBER);
				etBarcode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
			} else if (barcodeFormat == BarcodeFormat.CODE_128) {
				etBarcode.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				etBarcode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
			}
			InputUtil.setLengthLimit(this, etBarcode, 1, 30);
		}

		etBarcode.setSelection(etBarcode.length());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String barcodeString = etBarcode.getText().toString();
					if (TextUtils.isEmpty(barcodeString)) {
						ToastUtils.show(context, getString(R.string.str_please_input_content));
					} else {
						imageView.setShowContent(cbShowDesc.isChecked());
						// Width scales with content length: length * 2.31 * (pixelWidth /
						// (labelHeight * 8)), truncated, then times 8, so it is a multiple of 8.
						// Height is a third of that. Example: 10 characters with a ratio of 1 give
						// 23 * 8 = 184 px wide and 61 px high.
						int width = (int) (barcodeString.length() * 2.31 * (pixelWidth / (labelHeight * 8f))) * 8;
						int height = width / 3;
						addBarcode(barcodeImageView, barcodeFormat, barcodeString, width, height, 1f, 1f, cbShowDesc.isChecked());
					}
				} catch (WriterException e) {
					e.printStackTrace();
				}
			}
		});
		builder.show();
	}

	/**
	 * Maps a stored type name to the index that setBarcodeTypeLimits takes. EAN8 and unknown names
	 * give 0.
	 */
	private int barcodeTypeIndex(String barcodeType) {
		int index = 0;
		switch (barcodeType) {
			case "EAN13":
				index = 1;
				break;
			case "ITF":
				index = 3;
				break;
			case "UPCA":
				index = 2;
				break;
			case "CODE39":
				index = 4;
				break;
			case "CODE128":
				index = 5;
				break;
			case "QRCODE":
				index = 6;
				break;
			case "EAN8":
			default:
				break;
		}
		return index;
	}

	/**
	 * Used when loading units. Besides returning the format, it sets barcodeRegex, which
	 * createBarcodeBitmap checks next. QRCODE and unknown names return null, and
	 * createBarcodeBitmap reports a null format as an error.
	 */
	private BarcodeFormat parseBarcodeFormat(String type) {
		BarcodeFormat format = null;
		switch (type) {
			case "EAN8":
				format = BarcodeFormat.EAN_8;
				barcodeRegex = "\\d{7,8}";
				break;
			case "EAN13":
				format = BarcodeFormat.EAN_13;
				barcodeRegex = "\\d{12,13}";
				break;
			case "UPCA":
				format = BarcodeFormat.UPC_A;
				barcodeRegex = "\\d{11}";
				break;
			case "ITF":
				format = BarcodeFormat.ITF;
				barcodeRegex = "";
				break;
			case "CODE39":
				format = BarcodeFormat.CODE_39;
				barcodeRegex = "";
				break;
			case "CODE128":
				format = BarcodeFormat.CODE_128;
				barcodeRegex = "";
				break;
			case "PDF_417":
				format = BarcodeFormat.PDF_417;
				barcodeRegex = "";
				break;
			default:
				break;
		}
		return format;
	}

	// The barcode menu's formats, at the indices setBarcodeTypeLimits takes.
	private static final List<BarcodeFormat> MENU_BARCODE_FORMATS = Arrays.asList(BarcodeFormat.EAN_8, BarcodeFormat.EAN_13,
			BarcodeFormat.UPC_A, BarcodeFormat.ITF, BarcodeFormat.CODE_39, BarcodeFormat.CODE_128, BarcodeFormat.QR_CODE,
			BarcodeFormat.PDF_417);

	/**
	 * Sets the shared barcode state for one menu index: format, input regex, maximum typed digits
	 * and hint. An index outside 0 to 7 changes only barcodeFormat, to null, which request 1006
	 * treats as unsupported.
	 */
	private void setBarcodeTypeLimits(int index) {
		switch (index) {
			case 0:
				barcodeRegex = "\\d{7,8}";
				barcodeMaxLength = 7;
				limitHint = getString(R.string.str_ean8_limit);
				barcodeFormat = BarcodeFormat.EAN_8;
				break;
			case 1:
				barcodeRegex = "\\d{12,13}";
				barcodeMaxLength = 12;
				limitHint = getString(R.string.str_ean13_limit);
				barcodeFormat = BarcodeFormat.EAN_13;
				break;
			case 2:
				// UPC-A accepts 11 or 12 digits in the regex, while typed input is capped at 11.
				barcodeRegex = "\\d{11,12}";
				barcodeMaxLength = 11;
				limitHint = getString(R.string.str_upca_limit);
				barcodeFormat = BarcodeFormat.UPC_A;
				break;
			case 3:
				barcodeRegex = "";
				barcodeMaxLength = -1;
				limitHint = "";
				barcodeFormat = BarcodeFormat.ITF;
				break;
			case 4:
				barcodeRegex = "";
				barcodeMaxLength = -1;
				limitHint = "";
				barcodeFormat = BarcodeFormat.CODE_39;
				break;
			case 5:
				barcodeRegex = "";
				barcodeMaxLength = -1;
				limitHint = "";
				barcodeFormat = BarcodeFormat.CODE_128;
				break;
			case 6:
				barcodeRegex = "";
				barcodeMaxLength = -1;
				limitHint = "";
				barcodeFormat = BarcodeFormat.QR_CODE;
				break;
			case 7:
				barcodeRegex = "";
				barcodeMaxLength = -1;
				limitHint = "";
				barcodeFormat = BarcodeFormat.PDF_417;
				break;
			default:
				barcodeFormat = null;
				break;
		}
	}

	/**
	 * Re-encodes an existing QR code at the view's current pixel size.
	 */
	private void showQrCodeDialog(final View qrCodeImageView) throws WriterException {
		View view = View.inflate(this, R.layout.dialog_qrcode, null);
		final EditText etBarcode = (EditText) view.findViewById(R.id.etQrCode);
		((TextView) view.findViewById(R.id.tvTip)).setTextColor(Color.BLACK);
		etBarcode.setInputType(InputType.TYPE_CLASS_TEXT);
		if (qrCodeImageView != null) {
			ScalableImageView imageView = (ScalableImageView) qrCodeImageView;
			etBarcode.setText(imageView.getBarcodeNumber());
			etBarcode.setSelection(imageView.getBarcodeNumber().length());
		}
		// Sets barcodeFormat to QR_CODE and clears the shared regex.
		setBarcodeTypeLimits(6);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String barcodeContent = etBarcode.getText().toString();
					if (TextUtils.isEmpty(barcodeContent)) {
						ToastUtils.show(context, getString(R.string.str_please_input_content));
					} else {
						int width = qrCodeImageView.getWidth();
						int height = qrCodeImageView.getHeight();
						addBarcode(qrCodeImageView, BarcodeFormat.QR_CODE, barcodeContent, width, height, 1f, 1f, false);
					}
				} catch (WriterException e) {
					e.printStackTrace();
				}
			}
		});
		builder.show();
	}

	/**
	 * Content shorter than 9 characters gets a fixed request of 328 px (41 * 8), square. Longer
	 * content uses the barcode width formula. The writer may return other dimensions, and
	 * createBarcodeBitmap adopts them for PDF417.
	 */
	private void showPdf417Dialog(final View pdf417ImageView) throws WriterException {
		View dialogView = View.inflate(this, R.layout.dialog_qrcode, null);
		final EditText etBarcode = (EditText) dialogView.findViewById(R.id.etQrCode);
		TextView textView = (TextView) dialogView.findViewById(R.id.tvTip);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		etBarcode.setInputType(InputType.TYPE_CLASS_TEXT);
		etBarcode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
		if (pdf417ImageView != null) {
			ScalableImageView imageView = (ScalableImageView) pdf417ImageView;
			etBarcode.setText(imageView.getBarcodeNumber());
			etBarcode.setSelection(imageView.getBarcodeNumber().length());
		}
		setBarcodeTypeLimits(7);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogView);
		builder.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String barcodeContent = etBarcode.getText().toString();
					LogUtil.logDebug(logTag, "barcodeContent=" + barcodeContent);
					if (TextUtils.isEmpty(barcodeContent)) {
						ToastUtils.show(context, getString(R.string.str_please_input_content));
					} else {
						int width;
						if (barcodeContent.length() < 9) {
							width = 41 * 8;
						} else {
							width = (int) (barcodeContent.length() * 2.31 * (pixelWidth / (labelHeight * 8f))) * 8;
						}
						int height = width;
						addBarcode(pdf417ImageView, BarcodeFormat.PDF_417, barcodeContent, width, height, 1f, 1f, false);
					}
				} catch (WriterException e) {
					e.printStackTrace();
				}
			}
		});
		builder.show();
	}

	/**
	 * Lists every .bmp file from eight asset folders in a 4-column grid. Picking one replaces the
	 * element's bitmap and path; the next sync stores the path in its unit.
	 */
	private void showIconPicker(final View resImageView) {
		View iconView = View.inflate(this, R.layout.dialog_resimage, null);
		RecyclerView rvIcons = (RecyclerView) iconView.findViewById(R.id.rv_icons);
		final List<Icon> iconList = new ArrayList<>();
		DeviceInfo.loadIcons(getAssets(), iconList, "Icons/Abbreviation", ".bmp");
		DeviceInfo.loadIcons(getAssets(), iconList, "Icons/Arrows", ".bmp");
		DeviceInfo.loadIcons(getAssets(), iconList, "Icons/Unit", ".bmp");
		DeviceInfo.loadIcons(getAssets(), iconList, "Icons/Electrical", ".bmp");
		DeviceInfo.loadIcons(getAssets(), iconList, "Icons/Attention", ".bmp");
		DeviceInfo.loadIcons(getAssets(), iconList, "Icons/Indication", ".bmp");
		DeviceInfo.loadIcons(getAssets(), iconList, "Icons/Life", ".bmp");
		DeviceInfo.loadIcons(getAssets(), iconList, "Icons/Mark", ".bmp");
		final IconAdapter iconAdapter = new IconAdapter(this, iconList);
		rvIcons.setAdapter(iconAdapter);
		rvIcons.setLayoutManager(new GridLayoutManager(this, 4));
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(iconView).create();
		dialog.show();

		iconAdapter.setOnItemClickListener(new IconAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				ScalableImageView imageView = (ScalableImageView) resImageView;
				imageView.setImageBitmap(iconList.get(position).getBitmap());
				imageView.setPath(iconList.get(position).getPath());
				dialog.dismiss();
			}
		});
	}

	/**
	 * Sets only title, icon and message; callers attach the buttons.
	 */
	private AlertDialog.Builder buildOverwriteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.str_be_careful))
				.setIcon(R.drawable.ic_info_black_24dp)
				.setMessage(getString(R.string.str_file_cover));
		return builder;
	}

	private boolean checkTemplateExists(String path) {
		return BarcodeUtil.fileExists(path);
	}

	/**
	 * Saves printerParameter as <fileName>.plist through PrinterParameterUtils and reports success
	 * or failure. Callers must sync the units first.
	 */
	private void saveTemplateFile(String fileName) {
		try {
			if (PrinterParameterUtils.saveParameterToLocation(context, printerParameter, fileName + ".plist", true)) {
				ToastUtils.show(context, getString(R.string.str_save_success));
			} else {
				ToastUtils.show(context, getString(R.string.str_save_failure));
			}
		} catch (IOException e) {
			e.printStackTrace();
			ToastUtils.show(context, getString(R.string.str_save_failure));
		}
	}

	/**
	 * Empty fields stay 0. The border becomes the canvas background: a white fill and a black
	 * stroke with the given width, corner radius and dash pattern. It is drawn whenever the canvas
	 * draws, so it shows in previews and prints, but it is not stored in printerParameter.
	 */
	public void showBorderDialog() {
		final int borderWidth[] = {0}, cornerRadius[] = {0}, dashLength[] = {0}, dashGap[] = {0};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.border_dialog, null);
		builder.setView(view);
		builder.setTitle("添加边框：");
		final EditText borderWidthInput = (EditText) view.findViewById(R.id.et1);
		final EditText cornerRadiusInput = (EditText) view.findViewById(R.id.et2);
		final EditText dashLengthInput = (EditText) view.findViewById(R.id.et3);
		final EditText dashGapInput = (EditText) view.findViewById(R.id.et4);
		builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (!TextUtils.isEmpty(borderWidthInput.getText().toString().trim()))
					borderWidth[0] = Integer.parseInt(borderWidthInput.getText().toString().trim());
				if (!TextUtils.isEmpty(cornerRadiusInput.getText().toString().trim()))
					cornerRadius[0] = Integer.parseInt(cornerRadiusInput.getText().toString().trim());
				if (!TextUtils.isEmpty(dashLengthInput.getText().toString().trim()))
					dashLength[0] = Integer.parseInt(dashLengthInput.getText().toString().trim());
				if (!TextUtils.isEmpty(dashGapInput.getText().toString().trim()))
					dashGap[0] = Integer.parseInt(dashGapInput.getText().toString().trim());
				GradientDrawable drawable = new GradientDrawable();
				drawable.setCornerRadius(cornerRadius[0]);
				drawable.setColor(Color.parseColor("#FFFFFFFF"));
				drawable.setStroke(borderWidth[0], Color.parseColor("#FF000000"), dashLength[0], dashGap[0]);
				canvas.setBackgroundDrawable(drawable);
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Collects height, width and thickness, all required and parsed as integers, and adds a shape
	 * element of type 102. The rectangle dialog is identical except that it uses type 101.
	 */
	private void showCircleDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = getLayoutInflater();
		builder.setTitle(R.string.circular);
		View view = inflater.inflate(R.layout.dialog_square, null);
		final EditText height = (EditText) view.findViewById(R.id.height);
		final EditText width = (EditText) view.findViewById(R.id.width);
		final EditText thickness = (EditText) view.findViewById(R.id.thickness);
		builder.setView(view);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (TextUtils.isEmpty(height.getText()) || TextUtils.isEmpty(width.getText()) || TextUtils.isEmpty(thickness.getText())) {
					ToastUtils.show(context, getString(R.string.str_please_input_content));
					return;
				}
				int h = Integer.valueOf(height.getText().toString());
				int w = Integer.valueOf(width.getText().toString());
				int t = Integer.valueOf(thickness.getText().toString());
				DrawView drawView = new DrawView(context, 102, h, w, t);
				addViewSnapshot(drawView, w, h, t, 102);
			}
		});

		builder.show();
	}

	private void showRectangleDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = getLayoutInflater();
		builder.setTitle(R.string.str_rectangle);
		View view = inflater.inflate(R.layout.dialog_square, null);
		final EditText height = (EditText) view.findViewById(R.id.height);
		final EditText width = (EditText) view.findViewById(R.id.width);
		final EditText thickness = (EditText) view.findViewById(R.id.thickness);
		builder.setView(view);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (TextUtils.isEmpty(height.getText()) || TextUtils.isEmpty(width.getText()) || TextUtils.isEmpty(thickness.getText())) {
					ToastUtils.show(context, getString(R.string.str_please_input_content));
					return;
				}
				int h = Integer.valueOf(height.getText().toString());
				int w = Integer.valueOf(width.getText().toString());
				int t = Integer.valueOf(thickness.getText().toString());
				DrawView drawView = new DrawView(context, 101, h, w, t);
				addViewSnapshot(drawView, w, h, t, 101);
			}
		});
		builder.show();
	}

	/**
	 * A line takes only length and thickness; it is recorded with graph type 100 and a height of
	 * 0.
	 */
	private void showLineDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = getLayoutInflater();
		builder.setTitle(R.string.line);
		View view = inflater.inflate(R.layout.dialog_line, null);
		final EditText thickness = (EditText) view.findViewById(R.id.thickness);
		final EditText length = (EditText) view.findViewById(R.id.length);
		builder.setView(view);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (TextUtils.isEmpty(length.getText()) || TextUtils.isEmpty(thickness.getText())) {
					ToastUtils.show(context, getString(R.string.str_please_input_content));
					return;
				}
				int l = Integer.valueOf(length.getText().toString());
				int t = Integer.valueOf(thickness.getText().toString());
				DrawView drawView = new DrawView(context, l, t);
				addViewSnapshot(drawView, l, 0, t, 100);
			}
		});
		builder.show();
	}

	/**
	 * Stores the printed bitmap as history/<time>/image.jpg under the app folder. Message 1050
	 * saves the template under the same time string.
	 */
	public void saveHistoryImage(Bitmap viewBitmap, String time) {
		File file = new File(StoragePaths.APP_DIR, "history/" + time);
		if (!file.exists()) {
			file.mkdirs();
		}
		File jpgFile = new File(file, "image.jpg");
		try {
			FileOutputStream outStream = new FileOutputStream(jpgFile);
			viewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.flush();
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Item 0 saves through the name prompt (the "null" action); any other item opens the template
	 * list.
	 */
	private void showSaveReadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.save_read);
		builder.setItems(context.getResources().getStringArray(R.array.save_read_array), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (i == 0) {
					try {
						saveTemplate("null");
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					openTemplate();
				}
			}
		});
		builder.show();
	}

	/**
	 * Opens the template list with tag 100 and the ESC type.
	 */
	private void openTemplate() {
		Intent intent = new Intent(context, TemplateActivity.class);
		intent.putExtra("tag", 100);
		intent.putExtra("type", "ESC");
		startActivity(intent);
	}

	// "null" asks the user for a file name, anything else is saved directly under that path
	private void saveTemplate(String action) throws IOException {
		// Units are synced first, and an empty canvas only gets a toast. In the prompt, an
		// existing file triggers the overwrite question only when the name differs from saveName,
		// so saving a loaded template under its own name replaces it without asking. Both the
		// plist and a canvas PNG are written, and only for the ESC type.
		LogUtil.logDebug(logTag, "save");
		if (!syncUnitsFromViews()) {
			ToastUtils.show(context, getString(R.string.str_save_failure_not_content));
		} else if (!action.equals("null")) {
			PrinterParameterUtils.saveParameterToInternal(context, printerParameter, action + ".plist");
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			View saveView = View.inflate(this, R.layout.dialog_input_save_name, null);
			final EditText et = ((TextInputLayout) saveView.findViewById(R.id.til_input_save_name)).getEditText();
			et.setText(saveName);
			dialog.setView(saveView);
			dialog.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String fileName = et.getText().toString();
					if (TextUtils.isEmpty(fileName)) {
						ToastUtils.show(context, getString(R.string.str_save_file_name_cannot_empty));
					} else if (!BarcodeUtil.isIllegalFileName(context, fileName)) {
						try {
							if (printerType == PrinterType.ESC) {
								if (checkTemplateExists(StoragePaths.APP_DIR + File.separator + fileName + ".plist")
										&& !fileName.equals(saveName)) {
									buildOverwriteDialog().setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											saveTemplateFile(fileName);
											saveCanvasPng(StoragePaths.APP_DIR, fileName + ".png");
										}
									}).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show();
								} else {
									saveTemplateFile(fileName);
									saveCanvasPng(StoragePaths.APP_DIR, fileName + ".png");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Asks for write access only when it is not granted and no rationale is due. Request code 0
	 * has no case in onRequestPermissionsResult, so the outcome is not acted on there.
	 */
	public void requestStoragePermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED
				&& !ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					0);
		}
	}

	/**
	 * Stops the monitor loop, resets the shared printer state, closes the printer link, shuts down
	 * both executors and unregisters the connect receiver.
	 */
	public void releaseResources() {
		app.printerName = "";
		monitorRunning = false;
		app.connectState = 0;
		app.printerName = "";
		if (printerConnection != null) {
			printerConnection.close();
		}
		if (taskExecutor != null) {
			taskExecutor.shutdown();
		}
		if (reconnectExecutor != null && !reconnectExecutor.isShutdown()) {
			reconnectExecutor.shutdown();
		}
		unregisterReceiver(connectStateReceiver);
	}

	/**
	 * Measures a view that is not attached at its natural size, lays it out at the origin and
	 * returns its drawing cache.
	 */
	public static Bitmap viewToBitmap(View addViewContent) {
		addViewContent.destroyDrawingCache();
		addViewContent.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED));

		addViewContent.layout(0, 0, addViewContent.getMeasuredWidth(),
				addViewContent.getMeasuredHeight());

		addViewContent.buildDrawingCache();
		return addViewContent.getDrawingCache();
	}

	// 线条标记：linemode 0 为两段文字中间画线，否则文字重复排列
	private Bitmap createTiledTextBitmap(String content, int length, int linemode, int fontSize) {
		Bitmap textBitmap = renderText(content, linemode, fontSize);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		Bitmap bitmapTotal;
		if (linemode == 0) {
			int totalWidth = textBitmap.getWidth() * 2 + length * 24;
			int totalHeight = canvas.getHeight();
			bitmapTotal = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
			Canvas rawCanvas = new Canvas(bitmapTotal);
			rawCanvas.drawRGB(255, 255, 255);
			rawCanvas.drawBitmap(textBitmap, 0, 0, paint);
			rawCanvas.drawLine(totalWidth / 2, 0, totalWidth / 2, totalHeight, paint);
			rawCanvas.drawBitmap(textBitmap, totalWidth - textBitmap.getWidth(), 0, paint);
		} else {
			bitmapTotal = Bitmap.createBitmap((textBitmap.getWidth() + 48) * length - 48, canvas.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas rawCanvas = new Canvas(bitmapTotal);
			rawCanvas.drawRGB(255, 255, 255);
			for (int i = 0; i < length; i++) {
				rawCanvas.drawBitmap(textBitmap, (textBitmap.getWidth() + 48) * i, 0, paint);
			}
		}
		return bitmapTotal;
	}

	@TargetApi(19)
	public Bitmap renderText(String content, int linemode, int fontSize) {
		TextView textView = new TextView(this);
		textView.setText(content);
		textView.setTextSize(fontSize);
		textView.setTextColor(getResources().getColor(R.color.black));
		textView.setTypeface(loadTypeface("Default"), 0);
		textView.setDrawingCacheEnabled(true);
		textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(textView.getDrawingCache());
		textView.destroyDrawingCache();
		if (linemode == 1) {
			Matrix matrix = new Matrix();
			matrix.setRotate(-90.0F);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	/**
	 * Called from loadPreferences and again from onResume; releaseResources unregisters it.
	 */
	protected void registerConnectReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_connect_state");
		registerReceiver(connectStateReceiver, filter);
	}

	// 额外留白的像素数，随屏幕宽度不同
	@TargetApi(17)
	public int getScreenOffset() {
		// Widths of 300 to 699 px give 128, 1200 to 1799 give 64, and anything else gives 96; for
		// example, 1080 gives 96. The second test reduces to 1200 <= width < 1800. noMargin forces
		// 0.
		int offset = 96;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		if (widthPixels >= 300 && widthPixels < 700) {
			offset = 128;
		} else if ((widthPixels < 700 || widthPixels >= 1200) && widthPixels >= 1200 && widthPixels < 1800) {
			offset = 64;
		}
		return noMargin ? 0 : offset;
	}

	/**
	 * Every 800 ms a background loop posts work to the UI thread. With auto length, that work
	 * finds the furthest child edge along the long axis (right edges in orientation 0, bottoms in
	 * orientation 1), then sends message 1030. The loop ends once monitorRunning is cleared.
	 */
	public void startStatusMonitor() {
		monitorRunning = true;
		new Thread() {
			@Override
			public void run() {
				while (monitorRunning) {
					if (canUpdateUi) {
						runOnUiThread(new Runnable() { @Override public void run() {
							int count = canvas.getChildCount();
							if (count > 0) {
								// Reset only when children exist. An empty canvas keeps the last
								// value, but the 1030 handler then uses 50 mm instead.
								maxContentSize = 0;
							}
							int labelSize;
							int canvasSize;
							if (orientation == 0) {
								// Adding 4 gives back the width that loadFromIntent reduced by 4.
								labelSize = labelWidth + 4;
								canvasSize = canvas.getWidth();
								if (autoSize == 0) {
									for (int index = 0; index < count; index++) {
										View child = canvas.getChildAt(index);
										float childX = child.getX();
										int right = (int) (child.getWidth() + childX);
										if (maxContentSize < right) {
											maxContentSize = right;
										}
									}
								}
							} else {
								labelSize = labelHeight + 4;
								canvasSize = canvas.getHeight();
								if (autoSize == 0) {
									for (int index = 0; index < count; index++) {
										View child = canvas.getChildAt(index);
										float childY = child.getY();
										int bottom = (int) (child.getHeight() + childY);
										if (maxContentSize < bottom) {
											maxContentSize = bottom;
										}
									}
								}
							}
							uiHandler.obtainMessage(1030, labelSize, canvasSize).sendToTarget();
						}});
					}
					SystemClock.sleep(800L);
				}
			}
		}.start();
	}

	/**
	 * Blocks or restores the bottom tools and the main layout's focus while a job runs.
	 */
	private void setToolsEnabled(boolean enabled) {
		mainLayout.setFocus(enabled);
		previewButtonLayout.setClickable(enabled);
		stateLayout.setClickable(enabled);
		templateLayout.setClickable(enabled);
		customLayout.setClickable(enabled);
	}

	private void highlightView(View view) {
		view.setBackgroundResource(R.drawable.view_background);
	}

	/**
	 * Refuses any package whose name or signatures differ from the installed app, and logs the
	 * path instead.
	 */
	private void installApk(String fileName) {
		if (!isSignedLikeThisApp(fileName)) {
			LogUtil.logError(logTag, "apk package or signature mismatch: " + fileName);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(fileName)));
		intent.setDataAndType(Uri.fromFile(new File(fileName)),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	/**
	 * Compares the archive's package name with this app, and its full signature array with the
	 * installed one. A missing archive, missing signatures or a failed lookup all give false.
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && installed.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Like renderCanvasBitmap, but without syncing, margin or rotation: a white-backed bitmap of
	 * the view's own size, with highlights cleared first.
	 */
	private Bitmap captureView(View view) {
		prepareForCapture();
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawRGB(255, 255, 255);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * Connects at once when Bluetooth is on. Otherwise it asks the system to enable Bluetooth, and
	 * request 1012 connects once the user agrees. A device without an adapter only logs.
	 */
	private void checkBluetooth() {
		BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		if (defaultAdapter != null) {
			if (defaultAdapter.isEnabled()) {
				connectBluetooth();
			} else {
				startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1012);
			}
		} else {
			Log.e("mainActivity", "不支持蓝牙");
		}
	}

	/**
	 * Synchronized so that two print threads cannot run it together. With a live link it records
	 * history, decrements copiesLeft, sends the command and starts a 1 s schedule. While copies
	 * remain, each tick sends the status query, whose reply reaches printerStateReceiver. Once
	 * none remain, it sends three trailing bytes, ends the job and stops itself. Without a link
	 * the job is dropped and message 1010 asks the user to connect.
	 */
	private synchronized void sendPrintData(Vector<Byte> command, Bitmap bitmap) {
		printerConnection = PrinterConnection.getCurrent();
		if (printerConnection != null && printerConnection.isConnected()) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			Date date = new Date(System.currentTimeMillis());
			// Both history entries, the template and the image, use the same formatted time.
			uiHandler.obtainMessage(1050, simpleDateFormat.format(date)).sendToTarget();
			saveHistoryImage(bitmap, simpleDateFormat.format(date));
			copiesLeft--;
			printerConnection.sendData(command);
			// A new schedule is created per copy; printerStateReceiver shuts the previous one down
			// before the next copy starts.
			printExecutor = new ScheduledThreadPoolExecutor(2, threadFactory);
			printExecutor.scheduleAtFixedRate(threadFactory.newThread(new Runnable() {
				@Override
				public void run() {
					if (copiesLeft > 0) {
						// 查询打印机状态，收到回复后继续打印下一份
						Vector<Byte> vector = new Vector<>(StoragePaths.QUERY_STATUS.length);
						for (int i = 0; i < StoragePaths.QUERY_STATUS.length; i++) {
							vector.add(StoragePaths.QUERY_STATUS[i]);
						}
						printerConnection.sendData(vector);
					} else {
						Vector<Byte> vector = new Vector<Byte>();
						byte[] bytes = {0x0A, 0x0A, 0x0A};
						for (int i = 0; i < bytes.length; i++) {
							vector.add(bytes[i]);
						}
						printerConnection.sendData(vector);
						setToolsEnabled(true);
						uiHandler.obtainMessage(1008, 1, 0).sendToTarget();
						isPrinting = false;
						printExecutor.shutdown();
						DeviceInfo.releaseWakeLock();
					}
				}
			}), 1L, 1L, TimeUnit.SECONDS);
		} else {
			copiesLeft = 0;
			setToolsEnabled(true);
			uiHandler.obtainMessage(1008, 1, 0).sendToTarget();
			isPrinting = false;
			uiHandler.obtainMessage(1010).sendToTarget();
		}
	}

	/**
	 * Two steps. Request 1004 (gallery) sends the picked image to the system crop action, which
	 * writes a fresh crop file. Request 1005 decodes that file, converts it with
	 * DeviceInfo.toPrintableBitmap and adds it as a PICTURE element the width of the canvas, with
	 * a picture unit pointing at the crop file.
	 */
	private void handleImageResult(int requestCode, int resultCode, Intent data) {
		Uri imageUri = null;
		if (data != null) {
			imageUri = data.getData();
		}
		// A result without data falls back to the URI saved at the gallery step; a toast appears
		// when neither exists.
		if (imageUri == null) {
			imageUri = cropUri;
		}
		if (imageUri == null) {
			ToastUtils.show(this, getString(R.string.str_get_photo_failure));
		} else {
			switch (requestCode) {
				case 1004: {//从相册返回，启动裁剪
					LogUtil.logDebug(logTag, "ALBUM");
					cropUri = imageUri;
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(imageUri, "image/*");
					intent.putExtra("crop", "true");
					intent.putExtra("return-data", false);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, createCropUri());
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
					startActivityForResult(intent, 1005);
					break;
				}
				case 1005://裁剪完成
					LogUtil.logDebug(logTag, "CROP");
					try {
						ScalableImageView imageView = new ScalableImageView(this, 6);
						imageView.setLayoutParams(new AbsoluteLayout.LayoutParams(canvas.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
						LogUtil.logDebug(logTag, "requestCode = " + requestCode);
						InputStream is = getContentResolver().openInputStream(Uri.fromFile(createCropFile()));
						// 从裁剪完成的临时文件中取回图片
						cropBitmap = BitmapFactory.decodeStream(is);
						if (is != null) {
							is.close();
						}
						imageView.setImageBitmap(DeviceInfo.toPrintableBitmap(cropBitmap));
						imageView.setTag("PICTURE");
						LogUtil.logDebug(logTag, "imageView=" + imageView);
						canvas.addView(imageView);
						prepareForCapture();
						highlightView(imageView);

						int x = (int) imageView.getX();
						int y = (int) imageView.getY();

						// createCropFile is called again here and gives the same path only while
						// cropFileName is unchanged.
						UnitEntity unit = PrinterParameterUtils.createPictureUnit(createCropFile().getPath(), x, y);
						printerParameter.addUnit(unit);
					} catch (IOException e) {
						LogUtil.logDebug(logTag, "e=" + e);
						e.printStackTrace();
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Must run before any loading. It sets context and app and finds the canvas, container, rulers
	 * and menus that loadFromIntent and the handlers use. It also builds the two-page option
	 * pager.
	 */
	public void initViews() {
		context = this;
		app = (App) getApplication();
		setContentView(R.layout.activity_main);
		requestStoragePermission();
		verticalScroll = (MScrollView) findViewById(R.id.scrollView);
		contentFrame = (FrameLayout) findViewById(R.id.fl_content);
		toolbarFrame = (FrameLayout) findViewById(R.id.fl_toolbar);
		horizontalScroll = (MHorizontalScrollView) findViewById(R.id.horizontalScrollView);
		mainLayout = (MLinearLayout) findViewById(R.id.fl_mainView);

		verticalRuler = (GraduationView) findViewById(R.id.graduation_vertical);
		horizontalRuler = (GraduationView) findViewById(R.id.graduation);

		templateLayout = (LinearLayout) findViewById(R.id.template);
		templateLayout.setOnClickListener(this);

		stateLayout = (LinearLayout) findViewById(R.id.state);
		stateLayout.setOnClickListener(this);

		previewButtonLayout = (LinearLayout) findViewById(R.id.preview);
		previewButtonLayout.setOnClickListener(this);

		customLayout = (LinearLayout) findViewById(R.id.custom);
		customLayout.setOnClickListener(this);

		//底部按钮
		mainTab = (RelativeLayout) findViewById(R.id.main_tab);
		mainTab.setOnClickListener(this);

		//滚动部分
		dotLayout = (LinearLayout) findViewById(R.id.dot);
		mainPager = (ViewPager) findViewById(R.id.main_pager);
		optionFragment = new MainPageOneFragment();
		optionFragment.setListener(this);
		selectFragment = new MainPageTwoFragment();
		selectFragment.setListener(this);
		fragments.add(optionFragment);
		fragments.add(selectFragment);
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
		mainPager.setAdapter(pagerAdapter);
		mainPager.setOnPageChangeListener(pagerAdapter);

		linkStateButton = (Button) findViewById(R.id.link_state);
		linkStateButton.setOnClickListener(this);

		shopButton = (Button) findViewById(R.id.btn_shop);
		shopButton.setOnClickListener(this);

		containerLayout = (LinearLayout) findViewById(R.id.container);
		canvas = (AbsoluteLayout) findViewById(R.id.layout);
		canvas.buildDrawingCache(true);
		canvas.setOnClickListener(this);

		codeMenu = (LinearLayout) findViewById(R.id.code);
		barCodeButton = (ImageButton) findViewById(R.id.bar_code);
		barCodeButton.setOnClickListener(this);

		qrCodeButton = (ImageButton) findViewById(R.id.qr_code);
		qrCodeButton.setOnClickListener(this);

		pdf417Button = (ImageButton) findViewById(R.id.pdf_417);
		pdf417Button.setOnClickListener(this);

		graphicsMenu = (LinearLayout) findViewById(R.id.graphics);
		lineButton = (ImageButton) findViewById(R.id.line);
		lineButton.setOnClickListener(this);

		squareButton = (ImageButton) findViewById(R.id.square);
		squareButton.setOnClickListener(this);

		circularButton = (ImageButton) findViewById(R.id.circular);
		circularButton.setOnClickListener(this);

		builtinPicturesButton = (ImageButton) findViewById(R.id.builtinpictures);
		builtinPicturesButton.setOnClickListener(this);

		scaleMenu = (LinearLayout) findViewById(R.id.scale);
		alignMenu = (LinearLayout) findViewById(R.id.align_center);

		scalePlusButton = (ImageButton) findViewById(R.id.scale_plus);
		scalePlusButton.setOnClickListener(this);

		scaleMinusButton = (ImageButton) findViewById(R.id.scale_de);
		scaleMinusButton.setOnClickListener(this);

		horizontalCenterButton = (ImageButton) findViewById(R.id.horizontal_center);
		horizontalCenterButton.setOnClickListener(this);

		verticalCenterButton = (ImageButton) findViewById(R.id.vertical_center);
		verticalCenterButton.setOnClickListener(this);

		previewLayout = (LinearLayout) findViewById(R.id.activity_preview);

		previewBackButton = (Button) findViewById(R.id.preview_back);
		previewBackButton.setOnClickListener(this);
		preImageView = (ImageView) findViewById(R.id.pre_image);
		previewImageView = (ImageView) findViewById(R.id.preview_image);
		pageSizeText = (TextView) findViewById(R.id.tv_pageSize);
		loadingBar = (ProgressBar) findViewById(R.id.pb_loading_date);
		setToolsEnabled(true);
	}

	/**
	 * Closes the preview and restores the editing controls; otherwise it uses the default back
	 * handling.
	 */
	@Override
	public void onBackPressed() {
		if (previewLayout.getVisibility() == View.VISIBLE) {
			canvas.setVisibility(View.VISIBLE);
			previewLayout.setVisibility(View.GONE);
			templateLayout.setVisibility(View.VISIBLE);
			previewButtonLayout.setVisibility(View.VISIBLE);
			stateLayout.setVisibility(View.VISIBLE);
			customLayout.setVisibility(View.VISIBLE);

			templateLayout.setEnabled(true);
			previewButtonLayout.setEnabled(true);
			stateLayout.setEnabled(true);
			customLayout.setEnabled(true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onOptionClick(int id) {
		// 点击其他按钮时收起已展开的子菜单
		if (id != R.id.main_option_code_button && codeMenu.getVisibility() == View.VISIBLE) {
			codeMenu.setVisibility(View.GONE);
		}
		if (id != R.id.main_option_graphics_button && graphicsMenu.getVisibility() == View.VISIBLE) {
			graphicsMenu.setVisibility(View.GONE);
		}
		if (id != R.id.main_option_scale_button && scaleMenu.getVisibility() == View.VISIBLE) {
			scaleMenu.setVisibility(View.GONE);
		}
		if (id != R.id.main_option_aligin_button && alignMenu.getVisibility() == View.VISIBLE) {
			alignMenu.setVisibility(View.GONE);
		}
		if (id != R.id.main_option_select_button && selectMode) {
			selectMode = false;
			selectFragment.setSelected(selectMode);
			int childCount = canvas.getChildCount();
			for (int i = 0; i < childCount; i++) {
				canvas.getChildAt(i).setBackgroundResource(0);
			}
		}
		switch (id) {
			case R.id.main_option_help_button:
				startActivity(new Intent(this, HelpActivity.class));
				break;
			case R.id.main_option_text_button:
				startActivityForResult(new Intent(context, EditTextActivity.class), 1000);
				break;
			case R.id.main_option_code_button:
				if (codeMenu.getVisibility() == View.VISIBLE) {
					codeMenu.setVisibility(View.GONE);
				} else {
					codeMenu.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.main_option_rotation_button:
				rotateAll();
				break;
			case R.id.main_option_save_read_button:
				// If DeviceInfo.checkAndRequestPermission returns false, a later grant reported
				// under request code 2 reaches showSaveReadDialog through
				// onRequestPermissionsResult.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (DeviceInfo.checkAndRequestPermission(this, getString(R.string.str_write_storage),
							2, 106, "android:write_external_storage",
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
						showSaveReadDialog();
					}
				} else {
					showSaveReadDialog();
				}
				break;
			case R.id.main_option_graphics_button:
				if (graphicsMenu.getVisibility() == View.VISIBLE) {
					graphicsMenu.setVisibility(View.GONE);
				} else {
					graphicsMenu.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.main_option_scale_button:
				if (scaleMenu.getVisibility() == View.VISIBLE) {
					scaleMenu.setVisibility(View.GONE);
				} else {
					scaleMenu.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.main_option_delete_button:
				deleteSelected();
				break;
			case R.id.main_option_excel_button:
				showBorderDialog();
				break;
			case R.id.main_option_image_button:
				// A grant reported under request code 1 reaches pickImage through
				// onRequestPermissionsResult.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (DeviceInfo.checkAndRequestPermission(this, getString(R.string.str_write_storage),
							1, 106, "android:write_external_storage",
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
						pickImage();
					}
				} else {
					pickImage();
				}
				break;
			case R.id.main_option_select_button:
				Toast.makeText(context, R.string.no_online, Toast.LENGTH_SHORT).show();
				break;
			case R.id.main_option_aligin_button:
				if (alignMenu.getVisibility() == View.VISIBLE) {
					alignMenu.setVisibility(View.GONE);
				} else {
					alignMenu.setVisibility(View.VISIBLE);
				}
				break;
			// Adds a new line mark. The mode spinner fills in defaults: mode 0 gives font size 50
			// and length 20, and mode 1 gives font size 25 and 8 copies.
			case R.id.main_option_undo_button: {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				View view = View.inflate(this, R.layout.line_mark_dialog, null);
				dialog.setView(view);
				dialog.setTitle(getString(R.string.str_Add_Linemark));
				final Spinner sn = (Spinner) view.findViewById(R.id.sn);
				final EditText textInput = (EditText) view.findViewById(R.id.et1);
				final EditText lengthInput = (EditText) view.findViewById(R.id.et2);
				final EditText fontSizeInput = (EditText) view.findViewById(R.id.et3);
				final TextView lengthTv = (TextView) view.findViewById(R.id.length_str);

				textInput.setText(getString(R.string.str_kaishi));
				sn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowId) {
						if (position == 0) {
							lengthTv.setText(getString(R.string.str_LineLength));
							fontSizeInput.setText("50");
							lengthInput.setText("20");
						} else {
							lengthTv.setText(getString(R.string.str_TextNumber));
							fontSizeInput.setText("25");
							lengthInput.setText("8");
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});

				dialog.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						String text = textInput.getText().toString().trim();
						String length = lengthInput.getText().toString().trim();
						String fontSize = fontSizeInput.getText().toString().trim();
						if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(length) && !TextUtils.isEmpty(fontSize)) {
							final LineMarkImageView lineMarkImageView = new LineMarkImageView(MainActivity.this);
							lineMarkImageView.setText(text);
							lineMarkImageView.setLength(Integer.parseInt(length));
							lineMarkImageView.setLinemode(sn.getSelectedItemPosition());
							lineMarkImageView.setFontSize(Integer.parseInt(fontSize));
							lineMarkImageView.setImageBitmap(createTiledTextBitmap(text, Integer.parseInt(length),
									sn.getSelectedItemPosition(), Integer.parseInt(fontSize)));
							lineMarkImageView.setTag("LINEMARK");
							lineMarkImageView.setDoubleClickListener(new LineMarkImageView.LineMarkDoubleClickListener() {
								@Override
								public void onDoubleClick(View v) {
									showLineMarkDialog(lineMarkImageView);
								}
							});
							// The unit is appended before the view is added, so both lists grow
							// together at the same index.
							UnitEntity unit = PrinterParameterUtils.createLineMarkUnit(text, Integer.parseInt(length),
									sn.getSelectedItemPosition(), Integer.parseInt(fontSize));
							printerParameter.getUnit().add(unit);
							canvas.addView(lineMarkImageView);
						}
					}
				});
				dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
				dialog.show();
				break;
			}
			case R.id.main_option_recovery_button:
				new AlertDialog.Builder(this)
						.setIcon(R.drawable.ic_info_black_24dp)
						.setTitle(getString(R.string.str_warning))
						.setMessage(getString(R.string.str_clear_screen_message))
						.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								reloadFromIntent();
							}
						})
						.setNegativeButton(getString(R.string.cancel), null)
						.show();
				break;
			case R.id.main_option_scan_button:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// A camera grant reported under request code 103 reaches startScan through
					// onRequestPermissionsResult.
					if (DeviceInfo.checkAndRequestPermission(this, getString(R.string.str_camera),
							103, 105, "android:camera",
							new String[]{cameraPermission})) {
						startScan();
					}
				} else {
					startScan();
				}
				break;
			case R.id.main_option_cloud_button:
				startActivity(new Intent(this, HistoryActivity.class));
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View view) {
		// Handles the activity's own buttons. Barcode buttons open EditBarCodeActivity with the
		// request code also passed as bar_string, and the result returns through onActivityResult.
		switch (view.getId()) {
			case R.id.custom: {
				Intent intentCustom = new Intent(context, CustomActivity.class);
				context.startActivity(intentCustom);
				break;
			}
			case R.id.layout:
				// A tap on the canvas itself clears every highlight.
				prepareForCapture();
				break;
			case R.id.link_state: {
				Intent intentPrint = new Intent(context, PrinterConActivity.class);
				context.startActivity(intentPrint);
				break;
			}
			case R.id.state: {
				Intent intentState = new Intent(context, StateActivity.class);
				context.startActivity(intentState);
				break;
			}
			case R.id.btn_shop:
				startActivity(new Intent(this, ShoppingMallActivity.class));
				break;
			case R.id.line:
				showLineDialog();
				break;
			case R.id.square:
				showRectangleDialog();
				break;
			case R.id.circular:
				showCircleDialog();
				break;
			case R.id.builtinpictures:
				startActivityForResult(new Intent(this, ImageActivity.class), 1007);
				break;
			case R.id.bar_code: {
				Intent intent = new Intent(this, EditBarCodeActivity.class);
				intent.putExtra("bar_string", 1001);
				startActivityForResult(intent, 1001);
				break;
			}
			case R.id.qr_code: {
				Intent intent = new Intent(this, EditBarCodeActivity.class);
				intent.putExtra("bar_string", 1002);
				startActivityForResult(intent, 1002);
				break;
			}
			case R.id.pdf_417: {
				Intent intent = new Intent(this, EditBarCodeActivity.class);
				intent.putExtra("bar_string", 1003);
				startActivityForResult(intent, 1003);
				break;
			}
			case R.id.horizontal_center:
				centerHorizontally();
				break;
			case R.id.vertical_center:
				centerVertically();
				break;
			case R.id.scale_plus:
				zoomIn();
				break;
			case R.id.scale_de:
				zoomOut();
				break;
			case R.id.preview_back:
				//退出预览
				hidePreview();
				break;
			case R.id.template: {
				Intent intent = new Intent(context, TemplateActivity.class);
				intent.putExtra("type", "ESC");
				context.startActivity(intent);
				break;
			}
			case R.id.preview:
				showPreview();
				break;
			case R.id.main_tab:
				// The bottom tab starts printing, or offers to cancel a running job.
				togglePrint();
				break;
			default:
				break;
		}
	}

	private void loadFromIntent(Intent intent) {
		// Sets up the canvas from either a template or the saved settings. A fileName extra takes
		// priority over plist and marks loadedFromFile. With a template, the canvas is emptied,
		// the plist parsed, orientation and size taken from it and written back to escSetting, and
		// views rebuilt from the units at the end. Without one, the size comes from SettingDao.
		String filePath = intent.getStringExtra("plist");
		intent.getStringExtra("type");
		String templatePath = intent.getStringExtra("fileName");
		String name = intent.getStringExtra("NAME");
		loadedFromFile = false;
		if (templatePath != null) {
			loadedFromFile = true;
		} else {
			templatePath = filePath;
		}
		if (name == null) {
			name = "";
		}
		if (templatePath != null) {
			saveName = name;
			canvas.removeAllViews();
			needLoadUnits = true;
			try {
				DBOpenHelper helper = new DBOpenHelper(this);
				SQLiteDatabase database = helper.getReadableDatabase();
				ContentValues values = new ContentValues();

				canvas.setBackgroundResource(R.drawable.rectangle_picture);
				// If parsing throws, this default parameter stays in place and its units are the
				// ones rebuilt.
				printerParameter = PrinterParameterUtils.createDefaultParameter(this);
				printerParameter = PrinterParameterUtils.parseParameterFile(this, templatePath);
				autoSize = SettingDao.getLengthMode(this);
				orientation = printerParameter.getOptionalCommand().getEditMode();
				if (orientation == 0) {
					// Orientation 0 example: a template width of 12 gives labelWidth 8. With auto
					// length, labelHeight is 30 mm, so the canvas is wrap-content with a 30 mm
					// minimum width and 8 mm high. The container gets 30 px of extra height.
					labelWidth = Integer.valueOf(printerParameter.getOptionalCommand().getSize().getWidth()) - 4;
					values.put("width", Integer.valueOf(printerParameter.getOptionalCommand().getSize().getWidth()));
					labelHeight = autoSize == 0 ? 30 : SettingDao.getLength(this);
					pixelWidth = (int) DensityUtil.mmToPx(this, labelHeight);
					pixelHeight = (int) DensityUtil.mmToPx(this, 8.0F);
					containerLayout.getLayoutParams().height = pixelHeight + 30;
					if (autoSize == 0) {
						containerLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
					} else {
						containerLayout.getLayoutParams().width = pixelWidth;
					}
					canvas.getLayoutParams().height = pixelHeight;
					if (autoSize == 0) {
						canvas.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
						canvas.setMinimumWidth(pixelWidth);
					} else {
						canvas.getLayoutParams().width = pixelWidth;
					}
				} else {
					// Orientation 1 swaps the roles: the template width sets labelHeight and the
					// length sets labelWidth, and the container gets the 30 px in width.
					labelHeight = Integer.parseInt(printerParameter.getOptionalCommand().getSize().getWidth()) - 4;
					values.put("width", Integer.parseInt(printerParameter.getOptionalCommand().getSize().getWidth()));
					labelWidth = autoSize == 0 ? 30 : SettingDao.getLength(this);
					pixelWidth = (int) DensityUtil.mmToPx(this, 8.0F);
					pixelHeight = (int) DensityUtil.mmToPx(this, labelWidth);
					containerLayout.getLayoutParams().width = pixelWidth + 30;
					if (autoSize == 0) {
						containerLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
					} else {
						containerLayout.getLayoutParams().height = pixelHeight;
					}
					canvas.getLayoutParams().width = pixelWidth;
					canvas.setMinimumWidth(0);
					if (autoSize == 0) {
						canvas.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
						canvas.setMinimumHeight(pixelHeight);
					} else {
						canvas.getLayoutParams().height = pixelHeight;
					}
				}

				values.put("orientation", orientation);
				// The update has no selection, so it applies to every row of escSetting.
				database.update("escSetting", values, null, null);
				helper.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (PropertyListFormatException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			int lengthMode = SettingDao.getLengthMode(this);
			if (SettingDao.getOrientation(this) == 0) {
				labelWidth = SettingDao.getWidth(this) - 4;
				labelHeight = lengthMode == 0 ? 30 : SettingDao.getLength(this);
				pixelWidth = (int) DensityUtil.mmToPx(this, labelHeight);
				pixelHeight = (int) DensityUtil.mmToPx(this, 8.0F);
				containerLayout.getLayoutParams().height = pixelHeight + 30;
				if (lengthMode == 0) {
					containerLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				} else {
					containerLayout.getLayoutParams().width = pixelWidth;
				}
				canvas.getLayoutParams().height = pixelHeight;
				if (lengthMode == 0) {
					canvas.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
					canvas.setMinimumWidth(pixelWidth);
				} else {
					canvas.getLayoutParams().width = pixelWidth;
				}
			} else {
				labelHeight = SettingDao.getWidth(this) - 4;
				labelWidth = lengthMode == 0 ? 30 : SettingDao.getLength(this);
				pixelWidth = (int) DensityUtil.mmToPx(this, 8.0F);
				pixelHeight = (int) DensityUtil.mmToPx(this, labelWidth);
				containerLayout.getLayoutParams().width = pixelWidth + 30;
				if (lengthMode == 0) {
					containerLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				} else {
					containerLayout.getLayoutParams().height = pixelHeight;
				}
				canvas.getLayoutParams().width = pixelWidth;
				if (lengthMode == 0) {
					canvas.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					canvas.setMinimumHeight(pixelHeight);
				} else {
					canvas.getLayoutParams().height = pixelHeight;
					canvas.setMinimumHeight(1);
				}
			}
			// A plain reload keeps the existing units and resets only the optional command to
			// defaults. Restoring, or having no parameter yet, clears the canvas and starts fresh.
			if (printerParameter != null && !isRestoring) {
				printerParameter.setOptionalCommand(PrinterParameterUtils.createDefaultOptionalCommand(this));
			} else {
				canvas.setBackgroundResource(R.drawable.rectangle_picture);
				dirty = false;
				canvas.removeAllViews();
				printerParameter = PrinterParameterUtils.createDefaultParameter(this);
			}
		}

		// The rulers tick every millimetre, converted to pixels.
		int pixels = (int) DensityUtil.mmToPx(this, 1.0F);
		verticalRuler.setSpace(pixels);
		horizontalRuler.setSpace(pixels);
		// Units are added in list order so that child i matches unit i.
		if (needLoadUnits) {
			for (UnitEntity unitEntity : printerParameter.getUnit()) {
				addUnitView(unitEntity);
			}
			needLoadUnits = false;
		}
	}

	/**
	 * Rebuilds one element from its unit, chosen by name. Positions are converted from dp to px,
	 * and zero scales become 1. When an image cannot be produced, the view is still added
	 * invisible at the stored position, so the canvas keeps a child for that unit. Any exception
	 * is logged.
	 */
	private void addUnitView(UnitEntity unitEntity) {
		int x, y;
		String unitName = unitEntity.getName();
		String size = printerParameter.getOptionalCommand().getSize().getWidth();
		String height = printerParameter.getOptionalCommand().getSize().getHeight();
		Integer.valueOf(size == null ? "30" : size);
		if (height == null) {
			height = "20";
		}
		Integer.valueOf(height);

		try {
			if (unitName.equals("TEXT")) {
				x = DensityUtil.dpToPx(getApplicationContext(), unitEntity.getX());
				y = DensityUtil.dpToPx(getApplicationContext(), unitEntity.getY());
				// A font size of 0 or below falls back to 23.
				int fontSize = unitEntity.getFontSize() > 0 ? unitEntity.getFontSize() : 23;
				int fontStyle = unitEntity.getFontStyle();
				String fontType = unitEntity.getFontType() != null ? unitEntity.getFontType() : "Default";
				int scaleX = (int) unitEntity.getScaleX();
				int scaleY = (int) unitEntity.getScaleY();
				scaleX = scaleX != 0 ? scaleX : 1;
				scaleY = scaleY != 0 ? scaleY : 1;
				float degree = unitEntity.getDegree();

				String content = unitEntity.getContent();
				DragTextView dragTextView = createTextView(content, fontSize, fontStyle, fontType, scaleX, scaleY, degree);
				int column = unitEntity.getColumn();
				if (orientation == 1 && column > 0) {
					dragTextView.setColumn(column);
					content = DeviceInfo.formatColumns(content, column);
				}
				dragTextView.setText(content);
				dragTextView.setRotation(degree);
				dragTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				dragTextView.setTag("TEXT");
				//行间距
				dragTextView.setLineSpacing(unitEntity.getLineSpacing(), 1f);
				dragTextView.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, x, y));
				dragTextView.setDoubleClickListener(new DragTextView.DragTextDoubleClickListener() {
					@Override
					public void onDoubleClick(View v) {
						showTextEditDialog(v);
					}
				});
				canvas.addView(dragTextView);
			} else if (unitName.equals("BARCODE")) {
				x = DensityUtil.dpToPx(getApplicationContext(), unitEntity.getX());
				y = DensityUtil.dpToPx(getApplicationContext(), unitEntity.getY());
				String type = unitEntity.getCodeType();
				String code = unitEntity.getCode();
				boolean showContent = unitEntity.getShowContent();
				// The base is the content length, except EAN-8 (7) and UPC-A or EAN-13 (12). The
				// dialog formula then applies. Example: EAN13 with a ratio of 1 gives (int)(12 *
				// 2.31) * 8 = 27 * 8 = 216 px wide and 72 px high.
				int barcodeWidth = code.length();
				if (type.equalsIgnoreCase("UPCA")) {
					barcodeWidth = 12;
				}
				if (type.equalsIgnoreCase("EAN8")) {
					barcodeWidth = 7;
				}
				if (type.equalsIgnoreCase("EAN13")) {
					barcodeWidth = 12;
				}
				barcodeWidth = (int) (barcodeWidth * 2.31 * (pixelWidth / (labelHeight * 8f))) * 8;
				int barcodeHeight;
				// A QRCODE type stored under BARCODE is made square and at most half of 200 dp in
				// pixels.
				if (type.equalsIgnoreCase("QRCODE")) {
					barcodeHeight = barcodeWidth = Math.min(barcodeWidth,
							(int) (DensityUtil.dpToPx(getApplicationContext(), 200.0F) * 0.5));
				} else if (type.equalsIgnoreCase("PDF_417")) {
					if (code.length() < 9) {
						barcodeWidth = 41 * 8;
					}
					barcodeHeight = barcodeWidth;
				} else {
					barcodeHeight = barcodeWidth / 3;
				}

				float scaleX = unitEntity.getScaleX();
				float scaleY = unitEntity.getScaleY();
				scaleX = scaleX == 0f ? 1 : scaleX;
				scaleY = scaleY == 0f ? 1 : scaleY;
				float degree = unitEntity.getDegree();
				// parseBarcodeFormat also sets barcodeRegex for this type before encoding.
				ScalableImageView bitmapView = createBarcodeView(parseBarcodeFormat(type), code,
						barcodeWidth, barcodeHeight, scaleX, scaleY, degree, new BarcodeInfo(), showContent);
				bitmapView.setShowContent(showContent);
				bitmapView.setTag("BARCODE");
				if (bitmapView.getImageBitmap() != null) {
					AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) bitmapView.getLayoutParams();
					params.x = x;
					params.y = y;
				} else {
					bitmapView.setVisibility(View.INVISIBLE);
					bitmapView.setX(x);
					bitmapView.setY(y);
				}
				canvas.addView(bitmapView);
			} else if (unitName.equalsIgnoreCase("QRCODE")) {
				x = DensityUtil.dpToPx(getApplicationContext(), unitEntity.getX());
				y = DensityUtil.dpToPx(getApplicationContext(), unitEntity.getY());
				float scaleX = unitEntity.getScaleX();
				float scaleY = unitEntity.getScaleY();
				scaleX = scaleX == 0f ? 1 : scaleX;
				scaleY = scaleY == 0f ? 1 : scaleY;
				float degree = unitEntity.getDegree();
				String content = unitEntity.getContent();
				if (content != null) {
					int qrWidth;
					int qrHeight;
					// Stored QR codes are redrawn as a square sized to pixelHeight in orientation
					// 0 or pixelWidth in orientation 1, the 8 mm side set by loadFromIntent.
					if (orientation == 0) {
						qrWidth = pixelHeight;
						qrHeight = pixelHeight;
					} else {
						qrWidth = pixelWidth;
						qrHeight = pixelWidth;
					}
					BarcodeInfo barcodeInfo = new BarcodeInfo();
					ScalableImageView bitmapView = createBarcodeView(BarcodeFormat.QR_CODE, content, qrWidth, qrHeight, scaleX, scaleY, degree, barcodeInfo, false);
					bitmapView.setTag("QRCODE");
					if (bitmapView.getImageBitmap() != null) {
						AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) bitmapView.getLayoutParams();
						params.x = x;
						params.y = y;
					} else {
						bitmapView.setVisibility(View.INVISIBLE);
						bitmapView.setX(x);
						bitmapView.setY(y);
					}
					canvas.addView(bitmapView);
				}
			} else if (unitName.equals("PICTURE")) {
				x = DensityUtil.dpToPx(getApplicationContext(), unitEntity.getX());
				y = DensityUtil.dpToPx(getApplicationContext(), unitEntity.getY());
				float scaleX = unitEntity.getScaleX();
				float scaleY = unitEntity.getScaleY();
				float degree = unitEntity.getDegree();
				scaleX = scaleX == 0f ? 1 : scaleX;
				scaleY = scaleY == 0f ? 1 : scaleY;
				// Pictures load from the file path stored in the unit, and the rotation is applied
				// to the bitmap itself.
				Bitmap bitmap = BitmapFactory.decodeFile(unitEntity.getPath());
				if (bitmap != null && degree != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(degree);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
				}
				ScalableImageView imageView = new ScalableImageView(this, 6);
				imageView.setScaleX(scaleX);
				imageView.setScaleY(scaleY);
				imageView.setTag("PICTURE");
				imageView.setDegree(degree);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) imageView.getLayoutParams();
					params.x = x;
					params.y = y;
				} else {
					imageView.setVisibility(View.INVISIBLE);
					imageView.setX(x);
					imageView.setY(y);
				}
				canvas.addView(imageView);
			} else if (unitName.equals("RESIMAGE")) {
				x = DensityUtil.dpToPx(getApplicationContext(), unitEntity.getX());
				y = DensityUtil.dpToPx(getApplicationContext(), unitEntity.getY());
				float scaleX = unitEntity.getScaleX();
				float scaleY = unitEntity.getScaleY();
				float degree = unitEntity.getDegree();
				scaleX = scaleX == 0f ? 1 : scaleX;
				scaleY = scaleY == 0f ? 1 : scaleY;
				String path = unitEntity.getPath();
				if (path != null) {
					ScalableImageView imageView = new ScalableImageView(this, 5);
					imageView.setScaleX(scaleX);
					imageView.setScaleY(scaleY);
					imageView.setTag("RESIMAGE");
					imageView.setPath(path);
					imageView.setDegree(degree);
					imageView.setDoubleClickListener(new ScalableImageView.DoubleClickListener() {
						@Override
						public void onDoubleClick(View v) {
							showIconPicker(v);
						}
					});

					// Icons are read from the app's assets using their stored path.
					AssetManager assetManager = getAssets();
					Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(assetManager.open(path));
						if (degree != 0) {
							Matrix matrix = new Matrix();
							matrix.postRotate(degree);
							bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
						}
					} catch (IOException e) {
						e.printStackTrace();
						bitmap = null;
					}
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) imageView.getLayoutParams();
						params.x = x;
						params.y = y;
					} else {
						imageView.setVisibility(View.INVISIBLE);
						imageView.setX(x);
						imageView.setY(y);
					}
					canvas.addView(imageView);
				}
			} else if (unitName.equals("GRAPH")) {
				x = DensityUtil.dpToPx(getApplicationContext(), unitEntity.getX());
				y = DensityUtil.dpToPx(getApplicationContext(), unitEntity.getY());
				float scaleX = unitEntity.getScaleX();
				float scaleY = unitEntity.getScaleY();
				float degree = unitEntity.getDegree();
				int wide = unitEntity.getWide();
				int lineWidth = unitEntity.getLineWidth();
				int graphHeight = unitEntity.getHeight();
				scaleX = scaleX == 0f ? 1 : scaleX;
				scaleY = scaleY == 0f ? 1 : scaleY;

				// 100: line, 101: rectangle, 102: circle
				int graphType = Integer.parseInt(unitEntity.getCode());
				DrawView drawView = null;
				if (graphType == 100) {
					drawView = new DrawView(context, wide, lineWidth);
				} else if (graphType == 102) {
					drawView = new DrawView(context, 102, graphHeight, wide, lineWidth);
				} else if (graphType == 101) {
					drawView = new DrawView(context, 101, graphHeight, wide, lineWidth);
				}

				Bitmap bitmap;
				if (drawView != null && (bitmap = viewToBitmap(drawView)) != null) {
					if (degree != 0) {
						Matrix matrix = new Matrix();
						matrix.postRotate(degree);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
					}
				} else {
					bitmap = null;
				}

				ScalableImageView imageView = new ScalableImageView(this, 4);
				imageView.setScaleX(scaleX);
				imageView.setScaleY(scaleY);
				imageView.setTag("GRAPH");
				imageView.setDegree(degree);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) imageView.getLayoutParams();
					params.x = x;
					params.y = y;
				} else {
					imageView.setVisibility(View.INVISIBLE);
					imageView.setX(x);
					imageView.setY(y);
				}
				canvas.addView(imageView);
			} else if (unitName.equals("LINEMARK")) {
				// A length of 0 or below falls back to 30.
				int length = 30;
				if (unitEntity.getLength() > 0) {
					length = unitEntity.getLength();
				}
				String text = unitEntity.getContent();
				int linemode = unitEntity.getLinemode();
				int fontSize = unitEntity.getFontSize();
				if (!TextUtils.isEmpty(text)) {
					final LineMarkImageView lineMarkImageView = new LineMarkImageView(this);
					lineMarkImageView.setText(text);
					lineMarkImageView.setLength(length);
					lineMarkImageView.setLinemode(linemode);
					lineMarkImageView.setFontSize(fontSize);
					lineMarkImageView.setImageBitmap(createTiledTextBitmap(text, length, linemode, fontSize));
					lineMarkImageView.setTag("LINEMARK");
					lineMarkImageView.setDoubleClickListener(new LineMarkImageView.LineMarkDoubleClickListener() {
						@Override
						public void onDoubleClick(View v) {
							showLineMarkDialog(lineMarkImageView);
						}
					});
					canvas.addView(lineMarkImageView);
				}
			}
		} catch (Exception e) {
			Log.e("mainActivity", "解析模板异常！", e);
		}
	}

	/**
	 * Returns null, with a toast, for a null format, for EAN-8, EAN-13, UPC-A or ITF content that
	 * fails barcodeRegex, or when encoding fails. The caller must have set barcodeRegex for this
	 * type first.
	 */
	private Bitmap createBarcodeBitmap(String content, BarcodeFormat format, int width, int height, float degree, boolean showContent) {
		Bitmap bitmap;
		if (format == null) {
			ToastUtils.show(this, getString(R.string.str_barcode_error));
			bitmap = null;
		} else if (format != BarcodeFormat.EAN_8 && format != BarcodeFormat.EAN_13 && format != BarcodeFormat.UPC_A
				&& format != BarcodeFormat.ITF || BarcodeUtil.matches(content, barcodeRegex)) {
			// Hints: UTF-8 content, the lowest QR error correction (not set for PDF417) and a
			// one-module margin.
			Map<EncodeHintType, Object> hints = new HashMap<>(3);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			if (format != BarcodeFormat.PDF_417) {
				hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
			}
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = null;
			try {
				matrix = new MultiFormatWriter().encode(content, format, width, height, hints);
				// The writer decides the PDF417 output size, so the pixel loop uses the matrix's
				// own dimensions.
				if (format == BarcodeFormat.PDF_417) {
					width = matrix.getWidth();
					height = matrix.getHeight();
				}
			} catch (WriterException | IllegalArgumentException e) {
				e.printStackTrace();
				ToastUtils.show(this, getString(R.string.str_barcode_error));
				return null;
			}
			// Copies the bit matrix into black and white pixels, row by row.
			int[] pixels = new int[width * height];
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					if (matrix != null && matrix.get(col, row)) {
						pixels[row * width + col] = Color.BLACK;
					} else {
						pixels[row * width + col] = Color.WHITE;
					}
				}
			}
			// 条码下方显示文字所需的高度
			int textSize;
			if (showContent) {
				// Example: width 184 and 10 characters give (184 - 20) / 10 = 16 px added below
				// the code.
				int size = (width - 20) / content.length();
				textSize = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.PDF_417 ? 0 : size;
			} else {
				textSize = 0;
			}
			bitmap = Bitmap.createBitmap(width, height + textSize, Bitmap.Config.ARGB_8888);
			if (bitmap == null) {
				ToastUtils.show(this, getString(R.string.str_open_failure));
				bitmap = null;
			} else {
				Paint paint = new Paint();
				// Non-QR codes are drawn on a canvas so the content text can be centred at the
				// bottom edge. QR codes only receive the pixels.
				if (format != BarcodeFormat.QR_CODE) {
					paint.setAntiAlias(true);
					paint.setTextSize(textSize);
					paint.setColor(Color.BLACK);
					paint.setTextAlign(Paint.Align.CENTER);
					Canvas c = new Canvas(bitmap);
					c.drawColor(Color.WHITE);
					bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
					c.drawText(content, bitmap.getWidth() / 2, bitmap.getHeight(), paint);
				} else {
					bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
				}
				// The rotation is baked into the bitmap.
				if (degree != 0.0F) {
					Matrix rotateMatrix = new Matrix();
					rotateMatrix.postRotate(degree);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
				}
			}
		} else {
			ToastUtils.show(this, getString(R.string.str_barcode_number_error));
			bitmap = null;
		}
		return bitmap;
	}

	@Nullable
	private ScalableImageView createBarcodeView(final BarcodeFormat format, String content, int width, int height,
			float scaleX, float scaleY, float degree, BarcodeInfo barcodeInfo, boolean showContent) {
		if (format == BarcodeFormat.UPC_A) {
			String withCheckDigit = BarcodeUtil.appendEan13CheckDigit("0" + content);
			content = withCheckDigit.substring(1, withCheckDigit.length());
		}
		if (format == BarcodeFormat.EAN_8) {
			content = BarcodeUtil.appendEan8CheckDigit("00000" + content);
		}
		if (format == BarcodeFormat.EAN_13) {
			content = BarcodeUtil.appendEan13CheckDigit(content);
		}
		String code;
		if (format == BarcodeFormat.ITF) {
			code = BarcodeUtil.formatItf(content);
		} else {
			code = content;
		}
		Bitmap bitmap = createBarcodeBitmap(code, format, width, height, degree, showContent);
		ScalableImageView imageView;
		if (format == BarcodeFormat.QR_CODE) {
			imageView = new ScalableImageView(this, 2, null);
		} else if (format == BarcodeFormat.PDF_417) {
			imageView = new ScalableImageView(this, 3, null);
		} else {
			imageView = new ScalableImageView(this, 1, null);
		}
		imageView.setBarcodeNumber(code);
		imageView.setScaleX(scaleX);
		imageView.setScaleY(scaleY);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		imageView.setDegree(degree);
		applyBarcodeType(format, barcodeInfo, imageView);
		// A double-click reopens the dialog that matches the format the view was built with.
		imageView.setDoubleClickListener(new ScalableImageView.DoubleClickListener() {
			@Override
			public void onDoubleClick(View v) {
				try {
					if (format == BarcodeFormat.QR_CODE) {
						showQrCodeDialog(v);
					} else if (format == BarcodeFormat.PDF_417) {
						showPdf417Dialog(v);
					} else {
						showBarcodeDialog(v, format);
					}
				} catch (WriterException e) {
					e.printStackTrace();
				}
			}
		});
		return imageView;
	}

	// barcodeImageView 为 null 时新建条码，否则更新已有条码
	private void addBarcode(View barcodeImageView, BarcodeFormat format, String content, int width, int height,
			float scaleX, float scaleY, boolean showContent) throws WriterException {
		// For a new code, the unit kind is chosen from the barcodeFormat field, not the format
		// argument, so callers set it through setBarcodeTypeLimits first. An existing view only
		// gets a new bitmap and number; its unit changes at the next sync.
		BarcodeInfo barcodeInfo = new BarcodeInfo();
		if (format == BarcodeFormat.UPC_A) {
			String withCheckDigit = BarcodeUtil.appendEan13CheckDigit("0" + content);
			content = withCheckDigit.substring(1, withCheckDigit.length());
		}
		if (format == BarcodeFormat.EAN_8) {
			content = BarcodeUtil.appendEan8CheckDigit("00000" + content);
		}
		if (format == BarcodeFormat.EAN_13) {
			content = BarcodeUtil.appendEan13CheckDigit(content);
		}
		String code;
		if (format == BarcodeFormat.ITF) {
			code = BarcodeUtil.formatItf(content);
		} else {
			code = content;
		}
		if (barcodeImageView == null) {
			View barcodeView = createBarcodeView(format, code, width, height, scaleX, scaleY, 0.0F, barcodeInfo, showContent);
			if (barcodeView != null) {
				String type = barcodeInfo.barcodeType;
				UnitEntity unitEntity;
				if (barcodeFormat == BarcodeFormat.QR_CODE) {
					unitEntity = PrinterParameterUtils.createQrCodeUnit(code, 4, "L", "A", 0, 16, 16, " ", " ", PrinterType.TSC);
					barcodeView.setTag("QRCODE");
				} else {
					unitEntity = PrinterParameterUtils.createBarcodeUnit(code, type, 40, 1, 2, 0, 4, 16, 16, " ", " ");
					barcodeView.setTag("BARCODE");
				}
				printerParameter.getUnit().add(unitEntity);
				canvas.addView(barcodeView);
				// Clears all highlights so that only the new code is selected.
				prepareForCapture();
				highlightView(barcodeView);
			}
		} else {
			ScalableImageView imageView = (ScalableImageView) barcodeImageView;
			applyBarcodeType(format, barcodeInfo, imageView);
			imageView.setImageBitmap(createBarcodeBitmap(code, format, width, height, imageView.getDegree(), imageView.isShowContent()));
			imageView.setBarcodeNumber(code);
		}
	}

	/**
	 * Sets the type name on both the view and barcodeInfo, and tags the view. PDF417 is tagged
	 * QRCODE, so syncUnitsFromViews stores it through the QR branch. Formats other than the eight
	 * listed throw IllegalArgumentException.
	 */
	private void applyBarcodeType(BarcodeFormat format, BarcodeInfo barcodeInfo, ScalableImageView imageView) {
		switch (format) {
			case EAN_8:
				barcodeInfo.barcodeType = "EAN8";
				imageView.setBarcodeType("EAN8");
				imageView.setTag("BARCODE");
				break;
			case EAN_13:
				barcodeInfo.barcodeType = "EAN13";
				imageView.setBarcodeType("EAN13");
				imageView.setTag("BARCODE");
				break;
			case UPC_A:
				barcodeInfo.barcodeType = "UPCA";
				imageView.setBarcodeType("UPCA");
				imageView.setTag("BARCODE");
				break;
			case ITF:
				barcodeInfo.barcodeType = "ITF";
				imageView.setBarcodeType("ITF");
				imageView.setTag("BARCODE");
				break;
			case CODE_39:
				barcodeInfo.barcodeType = "CODE39";
				imageView.setBarcodeType("CODE39");
				imageView.setTag("BARCODE");
				break;
			case CODE_128:
				barcodeInfo.barcodeType = "CODE128";
				imageView.setBarcodeType("CODE128");
				imageView.setTag("BARCODE");
				break;
			case QR_CODE:
				barcodeInfo.barcodeType = "QRCODE";
				imageView.setBarcodeType("QRCODE");
				imageView.setTag("QRCODE");
				break;
			case PDF_417:
				barcodeInfo.barcodeType = "PDF_417";
				imageView.setBarcodeType("PDF_417");
				imageView.setTag("QRCODE");
				break;
			default:
				throw new IllegalArgumentException("barcode parameter error");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: settings and views come first because loading reads the canvas and
		// containers. A file in the intent data loads as a template. Otherwise the temporary plist
		// from the back-key save loads once, and failing that the launch intent. Bluetooth
		// auto-connect is skipped while the first_use_app preference is true or missing.
		super.onCreate(savedInstanceState);
		LogUtil.logDebug(logTag, "onCreate()");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		taskExecutor = SerialExecutor.getInstance();
		threadFactory = new NamedThreadFactory("MainActivity");
		orientation = SettingDao.getOrientation(this);
		autoSize = SettingDao.getLengthMode(this);
		initViews();
		loadPreferences();
		setupScrollSync();
		checkUpdate();
		Uri data = getIntent().getData();
		String plistFilePath = null;
		if (data != null) {
			plistFilePath = data.getPath();
		}
		if (plistFilePath != null) {
			File plistFile = new File(plistFilePath);
			if (plistFile.exists()) {
				Intent templateIntent = new Intent();
				templateIntent.putExtra("fileName", plistFile.getPath());
				templateIntent.putExtra("type", "ESC");
				templateIntent.putExtra("from_modle", true);
				try {
					loadFromIntent(templateIntent);//加载模板
				} catch (Exception e) {
					e.printStackTrace();
					// If the template fails to load, the launch intent is loaded instead.
					loadFromIntent(getIntent());//异常情况，加载初始界面
				}
			}
		} else {//没有初始文件，尝试加载上次退出时保存的临时模板
			File plistFile = new File(getFilesDir().getPath() + File.separator + "TemporaryFile" + File.separator + "Temporary.plist");
			if (plistFile.exists() && tempFileAvailable) {
				Intent templateIntent = new Intent();
				templateIntent.putExtra("fileName", plistFile.getPath());
				templateIntent.putExtra("type", "ESC");
				templateIntent.putExtra("from_modle", true);
				try {
					loadFromIntent(templateIntent);
				} catch (Exception e) {
					e.printStackTrace();
					loadFromIntent(getIntent());
				}
				tempFileAvailable = false;
			} else {
				loadFromIntent(getIntent());
			}
		}
		startStatusMonitor();
		if (!PreferenceHelper.getInstance(this).getBoolean("first_use_app", true)) {
			checkBluetooth();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// State replies for multi-copy printing are received only while the activity is resumed.
		unregisterReceiver(printerStateReceiver);
	}

	@Override
	protected void onResume() {
		// Refreshes the link icon from the shared connectState and registers both receivers again.
		super.onResume();
		LogUtil.logDebug(logTag, "onResume");
		if (app.connectState == 2) {
			linkStateButton.setBackgroundResource(R.mipmap.conn);
		} else {
			linkStateButton.setBackgroundResource(R.mipmap.disconn);
		}
		IntentFilter filter = new IntentFilter("action_query_printer_state");
		registerReceiver(printerStateReceiver, filter);
		registerConnectReceiver();
	}

	@Override
	protected void onDestroy() {
		// Releases the wake lock and everything releaseResources owns before the activity goes.
		DeviceInfo.releaseWakeLock();
		releaseResources();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In editing mode with content, Back offers cancel, save or discard. Save writes the
		// parameter to TemporaryFile/Temporary.plist, which onCreate loads on the next start. In
		// preview mode, Back leaves the preview. Every key event returns true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mode == 1050) {
				if (MainActivity.canvas.getChildCount() > 0) {
					View v = View.inflate(this, R.layout.dialog_exit_prompt, null);
					Button btn_cancel = (Button) v.findViewById(R.id.btn_cancel);
					Button btn_save = (Button) v.findViewById(R.id.btn_save);
					Button btn_notSave = (Button) v.findViewById(R.id.btn_notsave);
					final Dialog dialog = DialogUtil.createDialog(this, "", "", "", "", v, null, null, null);
					btn_cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					btn_save.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							syncUnitsFromViews();
							try {
								String name = "TemporaryFile" + File.separator + "Temporary.plist";
								if (printerType == PrinterType.ESC) {
									PrinterParameterUtils.saveParameterToLocation(context, printerParameter, name, false);
								}
							} catch (Exception e) {
								e.printStackTrace();
								finish();
							}
							finish();
						}
					});
					btn_notSave.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
					dialog.show();
				} else {
					finish();
				}
			} else {
				hidePreview();
			}
		}
		return true;
	}

	public void loadPreferences() {
		// Reads the algorithm, direction and prompt settings from shared preferences and registers
		// the connect receiver.
		printerType = PrinterType.ESC;
		algorithm = getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("algorithm", 0);
		direction = getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("direction", 0);
		promptEnabled = getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getBoolean("is_prompt", false);
		registerConnectReceiver();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// A return from settings waits 500 ms, rereads the preferences and reloads; a changed
		// orientation sets isRestoring so the canvas is cleared. Template intents and VIEW intents
		// naming an existing file load that file. show_preview is checked after all branches, so
		// on a settings return the preview opens before the delayed reload runs.
		super.onNewIntent(intent);
		LogUtil.logDebug(logTag, "onnewintent");
		if (intent.getBooleanExtra("from_setting", false)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					algorithm = getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("algorithm", 0);
					direction = getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE).getInt("direction", 0);
					if (orientation != SettingDao.getOrientation(MainActivity.this)) {
						isRestoring = true;
						orientation = SettingDao.getOrientation(MainActivity.this);
					}
					if (autoSize != SettingDao.getLengthMode(MainActivity.this)) {
						autoSize = SettingDao.getLengthMode(MainActivity.this);
					}
					loadFromIntent(intent);
					isRestoring = false;
				}
			}, 500L);
		} else if (intent.getBooleanExtra("from_modle", false)) {
			loadFromIntent(intent);
		} else if (intent.getAction() != null && intent.getAction().equals("android.intent.action.VIEW")) {
			Uri data = intent.getData();
			String plistFilePath = null;
			if (data != null) {
				plistFilePath = data.getPath();
			}
			if (plistFilePath != null) {
				File plistFile = new File(plistFilePath);
				if (plistFile.exists()) {
					Intent templateIntent = new Intent();
					templateIntent.putExtra("fileName", plistFile.getPath());
					templateIntent.putExtra("type", printerType == PrinterType.TSC ? "TSC" : "ESC");
					templateIntent.putExtra("from_modle", true);
					try {
						loadFromIntent(templateIntent);
					} catch (Exception e) {
						e.printStackTrace();
						loadFromIntent(getIntent());
					}
				}
			}
		} else {
			loadFromIntent(intent);
		}
		if (intent.getBooleanExtra("show_preview", false)) {
			showPreview();
		}
	}

	private void checkUpdate() {
		// Fetches the update list, takes its first entry and keeps version, name, package file and
		// orientation in fields. A negative version code is ignored, and a failed request shows a
		// toast.
		HttpRequest.get("http://updates.example/AppOTA/ePaste_D12_app.json", new BaseHttpRequestCallback() {
			@Override
			public void onFailure(int errorCode, String msg) {
				super.onFailure(errorCode, msg);
				Toast.makeText(getApplicationContext(), getString(R.string.str_check_fail), Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void onSuccess(Object response) {
				Update update = new Gson().fromJson(response.toString(), Update[].class)[0];
				remoteVersionCode = Integer.valueOf(update.getVerCode());
				remoteVersionName = update.getVerName();
				remoteApkName = update.getApkname();
				remoteOrientation = update.getOrientation().get(getString(R.string.update_version_orientation));
				if (remoteVersionCode >= 0) {
					try {
						showUpdateDialog(remoteVersionCode, remoteVersionName, remoteApkName, remoteOrientation);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private PackageInfo currentPackageInfo() throws PackageManager.NameNotFoundException {
		return getPackageManager().getPackageInfo(getPackageName(), 0);
	}

	private void showUpdateDialog(final int versionCode, String verName, final String apkName, final String orientation) throws PackageManager.NameNotFoundException {
		// Offers the update only when the remote version code is higher than the installed one. On
		// M and later, confirming may first go through the storage permission request, which
		// resumes at case 100.
		int code = currentPackageInfo().versionCode;
		LogUtil.logError(logTag, "当前版本号" + code);
		LogUtil.logError(logTag, "远程升级版本号" + versionCode);

		if (code < versionCode) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(getString(R.string.str_find_new_version));
			builder.setMessage(String.format(getString(R.string.str_is_update_the_new_version), verName));
			builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (DeviceInfo.checkAndRequestPermission(MainActivity.this, getString(R.string.str_write_storage),
								100, 106, "android:write_external_storage",
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
							openOrDownloadApk(apkName, versionCode, orientation);
						}
					} else {
						openOrDownloadApk(apkName, versionCode, orientation);
					}
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}
	}

	private boolean isApkVersion(File file, int versionCode) {
		// True only when the archive can be read and its version code equals the expected one.
		boolean versionMatches = true;
		String apkFilePath = file.getPath();
		PackageInfo apkPackageInfo = getPackageManager().getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
		if (apkPackageInfo != null) {
			if (versionCode != apkPackageInfo.versionCode) {
				versionMatches = false;
			}
		} else {
			versionMatches = false;
		}
		return versionMatches;
	}

	private void openOrDownloadApk(final String apkName, int versionCode, final String orientation) {
		// First tries a relative path built from the DIRECTORY_DOWNLOADS name alone and installs
		// it without a version check. Next it tries the Download folder in external storage and
		// installs only when the version matches. Otherwise it downloads on a new thread, handing
		// over uiHandler, whose case 135 installs a downloaded path.
		File file = new File(Environment.DIRECTORY_DOWNLOADS, apkName);
		File externalApkFile = new File(new File(Environment.getExternalStorageDirectory().getPath(),
				Environment.DIRECTORY_DOWNLOADS), apkName);
		if (file.exists()) {
			installApk(file.getPath());
		} else if (externalApkFile.exists()) {
			if (isApkVersion(externalApkFile, versionCode)) {
				installApk(externalApkFile.getPath());
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Downloader.downloadApk(context, uiHandler, apkName, orientation);
					}
				}).start();
			}
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Downloader.downloadApk(context, uiHandler, apkName, orientation);
				}
			}).start();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Storage results for request codes 1 and 2 share one branch: XOR with 100 gives 101 or
		// 102. 102, from 2, opens the save dialog, and 101 picks an image. A denial shows a
		// permission dialog instead.
		switch (requestCode) {
			// 1: pick image, 2: save/read template
			case 1:
			case 2: {
				int code = requestCode ^ 100;
				if (!DeviceInfo.allGranted(grantResults)) {
					DialogUtil.showPermissionDialog(this, getString(R.string.str_write_storage), 106);
					break;
				}
				if (code == 102) {
					showSaveReadDialog();
					break;
				}
				pickImage();
				break;
			}
			case 103:
				if (!DeviceInfo.allGranted(grantResults)) {
					DialogUtil.showPermissionDialog(this, getString(R.string.str_camera), 105);
					break;
				}
				startScan();
				break;
			// storage for the update download (showUpdateDialog)
			case 100:
				if (!DeviceInfo.allGranted(grantResults)) {
					DialogUtil.showPermissionDialog(this, getString(R.string.str_write_storage), 106);
					break;
				}
				// Uses the fields that checkUpdate filled, since this callback has no other route
				// to the update details.
				openOrDownloadApk(remoteApkName, remoteVersionCode, remoteOrientation);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 103:
					if (DeviceInfo.deniedPermissions(this, new String[]{cameraPermission}).size() > 0) {
						Toast.makeText(context, getString(R.string.str_no_camera_permission), Toast.LENGTH_SHORT).show();
						break;
					}
					startScan();
					break;
				case 104:
					if (DeviceInfo.deniedPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}).size() > 0) {
						Toast.makeText(context, getString(R.string.str_no_storage_write_permission), Toast.LENGTH_SHORT).show();
						break;
					}
					showSaveReadDialog();
					break;
				case 1000: {
					// 获取EditTextActivity返回的用户编辑的数据
					String contentText = data.getStringExtra("text");
					DragTextView dragTextView = createTextView(contentText, data.getIntExtra("size", 15),
							data.getIntExtra("style", 0), data.getStringExtra("type"), 1, 1, 0.0F);
					canvas.addView(dragTextView);
					// A missing column extra defaults to Integer.MAX_VALUE, and in orientation 1
					// any value above 3 is stored as -1.
					int column = data.getIntExtra("column", Integer.MAX_VALUE);
					if (orientation == 1) {
						dragTextView.setColumn(column > 3 ? -1 : column);
						contentText = DeviceInfo.formatColumns(contentText, column);
					}
					dragTextView.setText(contentText);
					dragTextView.setDoubleClickListener(new DragTextView.DragTextDoubleClickListener() {
						@Override
						public void onDoubleClick(View v) {
							showTextEditDialog(v);
						}
					});

					// The unit keeps the text as entered, not the column-formatted version shown
					// on screen.
					UnitEntity unitEntity = PrinterParameterUtils.createTextUnit(
							data.getStringExtra("text"),
							data.getIntExtra("size", 15),
							EscCommand.ROTATION.ROTATION_0.getValue(),
							EscCommand.FONTTYPE.SIMPLIFIED_CHINESE.getValue(),
							(int) dragTextView.getX(),
							(int) dragTextView.getY(),
							1,
							1,
							3,
							data.getIntExtra("column", 3));
					unitEntity.setFontStyle(data.getIntExtra("style", 0));
					unitEntity.setFontType(data.getStringExtra("type"));
					printerParameter.getUnit().add(unitEntity);
					prepareForCapture();
					highlightView(dragTextView);
					break;
				}
				case 1001:
					try {
						String barcodeContent = data.getStringExtra("qr_text");
						// type is the menu index for setBarcodeTypeLimits, which sets
						// barcodeFormat before addBarcode uses it. The initial height is half the
						// 8 mm side, and the width is five times that.
						int type = data.getIntExtra("type", 0);
						Log.e("mainActivity", "barcodeContent = " + barcodeContent);
						setBarcodeTypeLimits(type);
						int height;
						int width;
						if (orientation == 0) {
							height = pixelHeight / 2;
							width = height * 5;
						} else {
							height = pixelWidth / 2;
							width = height * 5;
						}
						addBarcode(null, barcodeFormat, barcodeContent, width, height, 1f, 1f, true);
					} catch (WriterException e) {
						e.printStackTrace();
					}
					break;
				case 1002:
					try {
						String barcodeContent = data.getStringExtra("qr_text");
						setBarcodeTypeLimits(6);
						if (TextUtils.isEmpty(barcodeContent)) {
							ToastUtils.show(context, getString(R.string.str_please_input_content));
							break;
						}
						int width;
						int height;
						// The new QR code is square, sized to the 8 mm side of the label.
						if (orientation == 0) {
							width = pixelHeight;
							height = pixelHeight;
						} else {
							width = pixelWidth;
							height = pixelWidth;
						}
						addBarcode(null, BarcodeFormat.QR_CODE, barcodeContent, width, height, 1f, 1f, false);
					} catch (WriterException e) {
						e.printStackTrace();
					}
					break;
				case 1003:
					try {
						String barcodeContent = data.getStringExtra("qr_text");
						setBarcodeTypeLimits(7);
						if (TextUtils.isEmpty(barcodeContent)) {
							ToastUtils.show(context, getString(R.string.str_please_input_content));
							break;
						}
						int width;
						if (barcodeContent.length() < 9) {
							width = 41 * 8;
						} else {
							width = (int) (barcodeContent.length() * 2.31 * (pixelWidth / (labelHeight * 8f))) * 8;
						}
						int height = width;
						// The width passed here is doubled, and the writer decides the final
						// PDF417 size.
						addBarcode(null, BarcodeFormat.PDF_417, barcodeContent, width * 2, height, 1f, 1f, true);
					} catch (WriterException e) {
						e.printStackTrace();
					}
					break;
				case 1004:
				case 1005:
					LogUtil.logDebug(logTag, "add image requestCode = " + requestCode);
					handleImageResult(requestCode, resultCode, data);
					break;
				case 1006: {
					if (data == null) {
						ToastUtils.show(getApplicationContext(), getString(R.string.str_scan_error));
						break;
					}
					Bundle bundle = data.getExtras();
					String content = bundle.getString("result");
					int index = bundle.getInt("type");
					// The scan reports a BarcodeFormat ordinal. Its position in
					// MENU_BARCODE_FORMATS gives the limits index, and -1 for an unlisted format
					// leaves barcodeFormat null.
					BarcodeFormat format = BarcodeFormat.values()[index];
					setBarcodeTypeLimits(MENU_BARCODE_FORMATS.indexOf(format));
					if (barcodeFormat == null) {
						ToastUtils.show(getApplicationContext(), getString(R.string.str_barcode_error));
						break;
					}
					// Uses the same length-based width as the barcode dialog; QR codes are squared
					// and capped at half of 200 dp.
					int width = (int) (content.length() * 2.31 * (pixelWidth / (labelHeight * 8f))) * 8;
					boolean showText;
					int height;
					if (format == BarcodeFormat.QR_CODE) {
						showText = false;
						height = Math.min(width, (int) (DensityUtil.dpToPx(getApplicationContext(), 200.0F) * 0.5));
						width = height;
					} else {
						showText = true;
						height = width / 3;
					}
					BarcodeInfo barcodeInfo = new BarcodeInfo();
					ScalableImageView barcodeView = createBarcodeView(format, content, width, height, 1.0F, 1.0F, 0.0F, barcodeInfo, showText);
					if (barcodeView != null) {
						String type = barcodeInfo.barcodeType;
						UnitEntity unitEntity = format == BarcodeFormat.QR_CODE
								? PrinterParameterUtils.createQrCodeUnit(content, 4, "L", "A", 0, 16, 16, " ", " ", PrinterType.TSC)
								: PrinterParameterUtils.createBarcodeUnit(content, type, 40, 1, 2, 0, 4, 16, 16, " ", " ");
						printerParameter.getUnit().add(unitEntity);
						canvas.addView(barcodeView);
						prepareForCapture();
						highlightView(barcodeView);
					}
					break;
				}
				case 1007: {
					// Adds a built-in icon from assets at half scale in the top-left corner. The
					// unit is recorded before the view is added, which keeps indices aligned.
					String iconPath = data.getStringExtra("imageId");
					if (iconPath != null) {
						ScalableImageView imageView = new ScalableImageView(this, 5);
						AssetManager assetManager = getAssets();
						try {
							imageView.setImageBitmap(BitmapFactory.decodeStream(assetManager.open(iconPath)));
							UnitEntity unitEntity = PrinterParameterUtils.createResImageUnit(iconPath, 16, 16);
							imageView.setTag("RESIMAGE");
							imageView.setPath(iconPath);
							imageView.setDoubleClickListener(new ScalableImageView.DoubleClickListener() {
								@Override
								public void onDoubleClick(View v) {
									showIconPicker(v);
								}
							});
							printerParameter.addUnit(unitEntity);
							canvas.addView(imageView);
							imageView.setScale(0.5f, 0.5f);
							AbsoluteLayout.LayoutParams imageViewLayoutParams = (AbsoluteLayout.LayoutParams) imageView.getLayoutParams();
							imageViewLayoutParams.x = 0;
							imageViewLayoutParams.y = 0;
							prepareForCapture();
							highlightView(imageView);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					break;
				}
				// 蓝牙已打开
				case 1012:
					// Bluetooth was just enabled at the user's request, so the saved printer can
					// be connected now.
					connectBluetooth();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Vertical scrolling moves the horizontal ruler to the scroll's y, and horizontal scrolling
	 * moves the vertical ruler to its x.
	 */
	private void setupScrollSync() {
		verticalScroll.setOnScrollChangeListener(new MScrollView.OnScrollChangeListener() {
			@Override
			public void onScroll(int x, int y, int oldx, int oldy) {
				horizontalRuler.setPosition(horizontalRuler.getLeft(), y);
			}
		});
		horizontalScroll.setOnScrollChangeListener(new MScrollView.OnScrollChangeListener() {
			@Override
			public void onScroll(int x, int y, int oldx, int oldy) {
				verticalRuler.setPosition(x, verticalRuler.getTop());
			}
		});
	}

	/**
	 * Serves the fragments list as pages and updates the page dots on selection.
	 */
	class MainPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

		MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// A position beyond the number of dots leaves every dot plain.
			int count = dotLayout.getChildCount();
			//将全部点变白
			for (int i = 0; i < count; i++) {
				dotLayout.getChildAt(i).setBackgroundResource(R.drawable.main_page_dot);
			}
			//替换当前位置点
			if (position < count) {
				dotLayout.getChildAt(position).setBackgroundResource(R.drawable.main_page_dot_now);
			}
		}
	}
}
