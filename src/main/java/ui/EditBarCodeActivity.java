/*
 * Collects barcode or QR text and hands it back to the caller as an activity result, with the mode
 * extra choosing which controls are shown. A type index from the spinner, or from BarTypeActivity,
 * runs applyTypeSettings, which sets the shared fields pattern, maxLength, hint and format. The
 * input filters, the length check on confirm and the bitmap rendering all read those fields, so
 * applyTypeSettings must run before any of them. Confirming the input dialog goes through
 * renderBarcode and createBarcodeBitmap and either puts a new ScalableImageView into barcodeLayout
 * or redraws the one being edited. Tapping a non-QR image reopens that dialog for the same view.
 */
package ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.epaste.printer.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

import log.LogUtil;
import ui.view.ScalableImageView;

import utils.BarcodeUtil;
import utils.DensityUtil;
import utils.InputUtil;
import utils.ToastUtils;

public class EditBarCodeActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
	private static final String TAG = EditBarCodeActivity.class.getSimpleName();

	private Button backButton;
	private Button sureButton;
	private Button sure2Button;
	private EditText editText;
	private Button typeButton;
	private Button variableButton;
	private AbsoluteLayout barcodeLayout;//条形码或二维码显示位置
	private Spinner typeSpinner;
	private LinearLayout bottomLayout;

	//二维码和条形码界面
	private int mode = 1001;
	/**
	 * Length cap for the CODE39, CODE128 and ITF inputs; these filters are installed before the
	 * InputUtil.setLengthLimit call that follows them.
	 */
	private final int defaultLength = 100;
	/**
	 * Regex that BarcodeUtil.matches checks in createBarcodeBitmap, but only for EAN8, EAN13,
	 * UPC-A and ITF; it is empty for every other type.
	 */
	private String pattern;//匹配标识
	/**
	 * Digits the user types for the fixed-length formats (7, 12 or 11), without the check digit;
	 * -1 marks a free-length format and makes confirm skip the exact-length check.
	 */
	private int maxLength;//支持最大长度
	private int index = 0;
	/**
	 * Spinner position, also exchanged with BarTypeActivity, indexing applyTypeSettings cases 0 to
	 * 6 and returned to the caller as the "type" extra.
	 */
	private int selectedType = 0;
	/**
	 * Null when applyTypeSettings gets an index outside 0 to 6; createBarcodeBitmap then shows an
	 * error toast and returns null.
	 */
	private BarcodeFormat format;
	String hint = "";//提示

	@Override
	public void initView() {
		// Keeps this screen in the inherited activity reference, which the toasts and dialogs
		// below use as their context.
		activity = this;
		setContentView(R.layout.activity_bar_code);
		Intent intent = getIntent();
		if (intent != null) {
			// Mode 1001 shows the barcode type controls, 1002 hides the type button and spinner,
			// 1003 also hides the variable button; a missing extra falls back to 1001.
			mode = intent.getIntExtra("bar_string", 1001);
		}
		backButton =(Button) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		sureButton = (Button) findViewById(R.id.sure);
		sureButton.setOnClickListener(this);
		sure2Button =(Button) findViewById(R.id.sure2);
		sure2Button.setOnClickListener(this);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom);
		barcodeLayout = (AbsoluteLayout) findViewById(R.id.layout);

		typeButton = (Button) findViewById(R.id.type);
		typeButton.setOnClickListener(this);
		variableButton = (Button) findViewById(R.id.variable);
		variableButton.setOnClickListener(this);
		editText = (EditText) findViewById(R.id.edit);


		//以下为二维码条形码界面处理
		typeSpinner = (Spinner) findViewById(R.id.sp_type);
		// Android normally fires this for the initial position after the adapter is set, which
		// loads the EAN8 settings before any confirm reads maxLength or format.
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				selectedType=position;

				//格式设置
				applyTypeSettings(selectedType);

				// Fixed-length types get a numeric keyboard and a filter of exactly the typed
				// digits, e.g. 7 for EAN8, leaving the eighth (check) digit to be computed at
				// render time.
				if(maxLength!=-1) {//ean8、ean13、upca
					editText.setHint(hint);
					editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
					editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				}else{//ITF、CODE39、CODE128、QR
					editText.setHint("");
					// CODE39 and ITF take digits only here; CODE128 gets a text keyboard.
					if (format==BarcodeFormat.CODE_39){
						editText.setInputType(InputType.TYPE_CLASS_NUMBER);
						editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(defaultLength)});
					}else if (format==BarcodeFormat.CODE_128){
						// Visible-password text, so CODE128 text is not restricted to digits the way
						// CODE39 and ITF are.
						editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(defaultLength)});
					}else if (format==BarcodeFormat.ITF){
						editText.setInputType(InputType.TYPE_CLASS_NUMBER);
						editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(defaultLength)});
					}

					/** 设置输入长度限制 1-30 */
					InputUtil.setLengthLimit(activity,editText, 1, 30);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		// The order of array_barcode_type must match the applyTypeSettings cases, since the
		// spinner position is used directly as that index.
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.array_barcode_type));
		typeSpinner.setAdapter(typeAdapter);

		// Only mode 1001 keeps the type spinner, so modes 1002 and 1003 never change format and
		// return plain text.
		if(mode==1002){
			typeButton.setVisibility(View.GONE);
			typeSpinner.setVisibility(View.GONE);
		}else if(mode==1003){
			typeButton.setVisibility(View.GONE);
			variableButton.setVisibility(View.GONE);
			typeSpinner.setVisibility(View.GONE);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		LogUtil.logDebug(TAG, "onTextChanged");
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		LogUtil.logDebug(TAG, "beforeTextChanged");
	}

	@Override
	public void afterTextChanged(Editable s) {
		LogUtil.logDebug(TAG, "afterTextChanged s=" + s);
	}

	@Override
	public void loadData() {

	}

	@Override
	public void releaseResources() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.type:
				// Sends the current selection; the chosen position comes back under request code
				// 100 in onActivityResult.
				Intent intent = new Intent(this, BarTypeActivity.class);
				intent.putExtra("type", selectedType);
				startActivityForResult(intent, 100);
				break;
			// Both confirm buttons run the same validation and result path.
			case R.id.sure2:
			case R.id.sure:
				Intent resultIntent = new Intent();
				if(mode==1001){//条形码界面
					String content = editText.getText().toString().trim();
					if(content.isEmpty()){
						Toast.makeText(activity,R.string.none_code, Toast.LENGTH_SHORT).show();
					}else{
						// Exact length is enforced only for the types outside CODE39, CODE128 and
						// ITF. Example: EAN13 with 11 digits gives maxLength 12 != 11, so the
						// error toast shows and nothing is returned.
						if (maxLength!=content.length()&&!format.equals(BarcodeFormat.CODE_39)&&!format.equals(BarcodeFormat.CODE_128)&&!format.equals(BarcodeFormat.ITF)){
							Toast.makeText(activity,R.string.str_barcode_number_error, Toast.LENGTH_SHORT).show();
						}else{
							resultIntent.putExtra("type", selectedType);
							// The result carries the trimmed text, the type index and the
							// BarcodeFormat enum, which travels as a Serializable extra.
							resultIntent.putExtra("qr_text", editText.getText().toString().trim());
							resultIntent.putExtra("format", format);
							setResult(RESULT_OK, resultIntent);
							finish();
						}
					}

				}else if(mode==1002) {//二维码
					// Modes 1002 and 1003 return the text untrimmed, so text made only of spaces
					// passes this check.
					if (!TextUtils.isEmpty(editText.getText().toString())) {
						resultIntent.putExtra("qr_text", editText.getText().toString());
						setResult(RESULT_OK, resultIntent);
						finish();
					}else{
						Toast.makeText(activity,R.string.text_is_empty, Toast.LENGTH_SHORT).show();
					}
				}else if(mode==1003) {
					if (!TextUtils.isEmpty(editText.getText().toString())) {
						resultIntent.putExtra("qr_text", editText.getText().toString());
						setResult(RESULT_OK, resultIntent);
						finish();
					}else{
						Toast.makeText(activity,R.string.text_is_empty, Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 100:
					try {
						// A changed type, or an empty layout, starts a new image; otherwise the
						// dialog edits the single child, which renderBarcode keeps at most one of.
						if(barcodeLayout.getChildCount()==0 || selectedType != data.getIntExtra("position", 0)){
							selectedType = data.getIntExtra("position", 0);
							// The dialog does not depend on the spinner callback, because
							// showBarcodeInputDialog reruns applyTypeSettings with selectedType
							// itself.
							typeSpinner.setSelection(selectedType);
							showBarcodeInputDialog(null);
						}else{
							showBarcodeInputDialog(barcodeLayout.getChildAt(0));
						}
					} catch (WriterException e) {
						e.printStackTrace();
					}
					break;
			}
		}
	}

	//显示条码输入对话框
	private void showBarcodeInputDialog(final View barcodeView) throws WriterException{
		// Builds the input dialog; a null barcodeView means a new image, otherwise the view's
		// stored number is prefilled and edited in place.
		View dialogLayout = View.inflate(this, R.layout.dialog_add_barcode, null);
		final EditText barcodeInput = (EditText) dialogLayout.findViewById(R.id.etBarcode);
		if(barcodeView!=null){
			ScalableImageView iv = (ScalableImageView) barcodeView;
			barcodeInput.setText(iv.getBarcodeNumber());
			barcodeInput.setSelection(iv.getBarcodeNumber().length());
		}

		//条码input
		applyTypeSettings(selectedType);
		// applyTypeSettings has just run, so the hint and filters here match selectedType even
		// before the spinner callback does.
		barcodeInput.setHint(hint);
		if(maxLength != -1){
		   barcodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		   barcodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			if (format==BarcodeFormat.CODE_39){
				barcodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				barcodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(defaultLength)});

			}else if (format==BarcodeFormat.CODE_128){
				barcodeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				barcodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(defaultLength)});
			}
			InputUtil.setLengthLimit(EditBarCodeActivity.activity,barcodeInput, 1, 30);
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setView(dialogLayout);
		// The confirm action sits on the dialog's negative button slot under the "sure" label.
		alert.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					String codeStr = barcodeInput.getText().toString();//条码内容
					if (codeStr.isEmpty()) {
						Toast.makeText(activity, R.string.none_code, Toast.LENGTH_SHORT).show();
						return;
					}
					// Bitmap size grows with text length. Example: 7 digits gives (int)(16.17) =
					// 16, times 8 = 128 px wide and 128 / 3 = 42 px high. Empty text returns
					// before this point, so width is never zero.
					int width = (int) (codeStr.length() * 2.31) * 8;
					int height = width / 3;
					renderBarcode(barcodeView, format, codeStr, width, height, 1, 1, true);
				}catch (WriterException e){
					e.printStackTrace();
				}

			}
		});

		alert.show();
	}
	/**
	 * Completes the code before rendering: UPC-A is prefixed with 0, given an EAN13 check digit
	 * and has the 0 removed again; EAN8 is prefixed with five zeros before its check digit is
	 * added; EAN13 gets its check digit; ITF is passed through BarcodeUtil.formatItf.
	 */
	private void renderBarcode(View barcodeView,BarcodeFormat format,String code,int width,int height,float scaleX,float scaleY,boolean showText) throws WriterException {
		MainActivity.BarcodeInfo info = new MainActivity.BarcodeInfo();
		String codeStr = code;
		if (format == BarcodeFormat.UPC_A){
			codeStr="0" + code;
			String newCode=BarcodeUtil.appendEan13CheckDigit(codeStr);
			codeStr = newCode.substring(1,newCode.length());
			System.out.println("???? code = " + codeStr);
		}
		if (format == BarcodeFormat.EAN_8){
			codeStr= "00000" + code;
			codeStr=BarcodeUtil.appendEan8CheckDigit(codeStr);
		}
		if (format == BarcodeFormat.EAN_13){
			codeStr = BarcodeUtil.appendEan13CheckDigit(code);
		}
		if (format == BarcodeFormat.ITF){
			codeStr = BarcodeUtil.formatItf(code);
		}

		// Adding clears the layout first, so it never holds more than one image, which the
		// getChildAt(0) edit path relies on.
		if(barcodeView==null){//添加条码
			ScalableImageView iv = createBarcodeView(format, codeStr, width, height, scaleX, scaleY, 0, info,showText);
			if (iv != null) {
				if(barcodeLayout.getChildCount() != 0){
					barcodeLayout.removeAllViews();
				}
				barcodeLayout.addView(iv);
			}
		}else{//条码编辑
			// Editing keeps the view's scale and rotation and replaces only its type, stored
			// number and bitmap; on a failed bitmap the old image stays.
			ScalableImageView iv = (ScalableImageView) barcodeView;
			applyBarcodeType(format, info, iv);
			// The edited view keeps its rotation and takes the new number with its image.
			Bitmap bitmap = createBarcodeBitmap(codeStr, format, width, height, iv.getDegree());
			if (bitmap != null) {
				iv.setBarcodeNumber(codeStr);
				iv.setImageBitmap(bitmap);
			}
		}

	}

	/**
	 * Writes the same type name to the info object and to the view; the tag is "QRCODE" for QR and
	 * "BARCODE" for every other supported format, and any other format throws
	 * IllegalArgumentException.
	 */
	private void applyBarcodeType(BarcodeFormat format,MainActivity.BarcodeInfo info,ScalableImageView iv){
		switch (format) {
			case EAN_8:
				info.barcodeType = "EAN8";
				iv.setBarcodeType("EAN8");
				iv.setTag("BARCODE");
				break;
			case EAN_13:
				info.barcodeType = "EAN13";
				iv.setBarcodeType("EAN13");
				iv.setTag("BARCODE");
				break;
			case UPC_A:
				info.barcodeType = "UPCA";
				iv.setBarcodeType("UPCA");
				iv.setTag("BARCODE");
				break;
			case ITF:
				info.barcodeType = "ITF";
				iv.setBarcodeType("ITF");
				iv.setTag("BARCODE");
				break;
			case CODE_39:
				info.barcodeType = "CODE39";
				iv.setBarcodeType("CODE39");
				iv.setTag("BARCODE");
				break;
			case CODE_128:
				info.barcodeType = "CODE128";
				iv.setBarcodeType("CODE128");
				iv.setTag("BARCODE");
				break;
			case QR_CODE:
				info.barcodeType = "QRCODE";
				iv.setBarcodeType("QRCODE");
				iv.setTag("QRCODE");
				break;
			default:
				throw new IllegalArgumentException("barcode parameter error");
		}

	}

	/**
	 * Returns null when the bitmap cannot be built, after createBarcodeBitmap has already shown
	 * the reason as a toast. The second constructor argument is 2 for QR and 1 for the other
	 * formats.
	 */
	@Nullable
	private ScalableImageView createBarcodeView(final BarcodeFormat format, String content, int width, int height, float scaleX, float scaleY, float degree, MainActivity.BarcodeInfo info,boolean showText) {
		String codeStr = content;
		if (format == BarcodeFormat.UPC_A){
			codeStr="0" + content;
			String newCode=BarcodeUtil.appendEan13CheckDigit(codeStr);
			codeStr = newCode.substring(1,newCode.length());
		}

		if (format == BarcodeFormat.EAN_8){
			codeStr= "00000" + content;
			codeStr= BarcodeUtil.appendEan8CheckDigit(codeStr);
		}
		if (format == BarcodeFormat.EAN_13){
			codeStr= BarcodeUtil.appendEan13CheckDigit(content);
		}
		Bitmap bitmap = createBarcodeBitmap(codeStr, format, width, height, degree);
		if (bitmap == null) return null;

		ScalableImageView iv;
		if(format == BarcodeFormat.QR_CODE){
			iv = new ScalableImageView(this, 2, null);
		}else{
			iv = new ScalableImageView(this, 1, null);
		}
		// The stored number is what the edit dialog prefills later.
		iv.setBarcodeNumber(codeStr);
		iv.setScaleX(scaleX);
		iv.setScaleY(scaleY);
		iv.setImageBitmap(bitmap);
		iv.setDegree(degree);
		applyBarcodeType(format, info, iv);
		// Tapping a QR image does nothing; any other image reopens the dialog bound to itself.
		iv.setOnClickListener(new View.OnClickListener() {
			                      @Override
			                      public void onClick(View v) {
				                      try {
					                      if(format == BarcodeFormat.QR_CODE){
						                      return;
					                      }
					                      showBarcodeInputDialog(v);
				                      } catch (WriterException e) {
					                      e.printStackTrace();
				                      }
			                      }
		                      }

		);

		return iv;
	}

	/**
	 * Returns null, after a toast, for a null format, a pattern mismatch, an encoder failure or a
	 * failed bitmap; otherwise an image of the code with, for non-QR formats, the text drawn below
	 * it.
	 */
	private Bitmap createBarcodeBitmap(String code, BarcodeFormat format, int width,int height,float degree) {
		Bitmap bitmap;
		if(format == null){
			ToastUtils.show(this, getString(R.string.str_barcode_error));
			return null;
		}
		// Pattern validation applies only to the fixed-length numeric formats and ITF; for ITF the
		// pattern is empty, so any code passes this check.
		if ((format == BarcodeFormat.EAN_8 || format == BarcodeFormat.EAN_13 || format == BarcodeFormat.UPC_A || format == BarcodeFormat.ITF) && !BarcodeUtil.matches(code, pattern)) {
			ToastUtils.show(this, getString(R.string.str_barcode_number_error));
			return null;
		}
		// Character set UTF-8, error correction L (the lowest level, used by the QR encoder) and a
		// margin of 1 module.
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>(3);
		//设置字符集编码
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		//设置容错级别
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
		//设置空白边距的宽度
		hints.put(EncodeHintType.MARGIN, 1);

		BitMatrix matrix = null;
		try {
			// MultiFormatWriter picks the encoder from format; content the encoder rejects, such
			// as letters in EAN13, arrives as IllegalArgumentException and is handled like a
			// WriterException.
			matrix = new MultiFormatWriter().encode(code, format, width, height, hints);
		} catch (WriterException | IllegalArgumentException e) {
			e.printStackTrace();
			ToastUtils.show(this, getString(R.string.str_barcode_error));
			return null;
		}
		// Row-major ARGB pixels: pixel (w, h) sits at h * width + w, e.g. (5, 2) in a 128-wide
		// code is index 261.
		int[] buffer = new int[width * height];
		int offset = 0;
		for (int h = 0; h < height; h++) {//回环得到矩阵中的数值改变颜色
			for (int w = 0; w < width; w++) {
				if (matrix != null && matrix.get(w, h)) {
					offset = h * width + w;
					buffer[offset] = 0xff000000;//黑色
				} else {
					offset = h * width + w;
					buffer[offset] = 0xffFFFFFF;//白色
				}
			}
		}

		// Non-QR images get a 20dp white band below the bars; 8dp of it lifts the text baseline,
		// and the font size is the band minus that 8dp.
		int textSize = DensityUtil.dpToPx(this, 20);
		int offsetHeight = DensityUtil.dpToPx(this, 8);

		// QR images get no band, so the bitmap is exactly the matrix size.
		if(format == BarcodeFormat.QR_CODE){
			textSize = 0;//二维码不显示文本
		}
		bitmap = Bitmap.createBitmap(width, height + textSize, Bitmap.Config.ARGB_8888);//创建位图

		if (bitmap == null) {
			ToastUtils.show(this, getString(R.string.str_open_failure));//二维码图片生成失败
			return null;
		}

		Paint paint = new Paint();
		if(format != BarcodeFormat.QR_CODE){
			paint.setAntiAlias(true);
			paint.setTextSize(textSize - offsetHeight);
			paint.setColor(0xff000000);
			paint.setTextAlign(Paint.Align.CENTER);

			// The canvas is filled white first, then setPixels overwrites only the top width x
			// height area with bars, leaving the band white for the centred text.
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(0xffffffff);
			bitmap.setPixels(buffer, 0, width, 0, 0, width, height);
			canvas.drawText(code, bitmap.getWidth() / 2, bitmap.getHeight() - offsetHeight, paint);
		} else {
			bitmap.setPixels(buffer, 0, width, 0, 0, width, height);
		}

		// A non-zero degree produces a rotated copy; at 90 degrees its width and height are
		// swapped.
		if(degree != 0){
			Matrix m = new Matrix();
			m.postRotate(degree);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		}
		return bitmap;
	}

	/**
	 * 条码格式设置
	 */
	private void applyTypeSettings(int index) {

		// Cases follow the spinner order. The fixed-length patterns accept the typed length or one
		// more digit, e.g. EAN13 "\\d{12,13}" accepts 12 digits or 13 with the check digit
		// included.
		switch (index) {
			case 0://Ean8

				pattern = "\\d{7,8}";
				maxLength = 7;
				hint = getString(R.string.str_ean8_limit);
				format = BarcodeFormat.EAN_8;
				break;
			case 1://Ean13

				pattern = "\\d{12,13}";
				maxLength = 12;
				hint = getString(R.string.str_ean13_limit);
				format = BarcodeFormat.EAN_13;
				break;
			case 2://upca

				pattern = "\\d{11,12}";
				maxLength = 11;
				hint = getString(R.string.str_upca_limit);
				format = BarcodeFormat.UPC_A;
				break;
			case 3://itf

				pattern = "";
				// -1 sends the inputs to the free-length branches and skips the exact-length check
				// on confirm.
				maxLength = -1;
				hint = "";
				format = BarcodeFormat.ITF;
				break;
			case 4://code39

				pattern = "";
				maxLength = -1;
				hint = "";
				format = BarcodeFormat.CODE_39;
				break;
			case 5://code128

				pattern = "";
				maxLength = -1;
				hint = "";
				format = BarcodeFormat.CODE_128;
				break;
			case 6://qr_code

				pattern = "";
				maxLength = -1;
				hint = "";
				format = BarcodeFormat.QR_CODE;
				break;
			default:
				// Unknown indices change only format, so pattern, maxLength and hint keep the
				// previous selection's values.
				format = null;
				break;

		}
	}

}
