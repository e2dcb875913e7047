/*
 * Shows a receipt template, parsed from the parameter file at the given path, as an editable
 * preview sized to the printer width. onCreateView builds one view per template unit inside a
 * container: editable text, barcodes and QR codes that can be re-entered through a dialog, and
 * pictures that can be replaced by picking and cropping an image. save and print first copy the
 * view values back into the parsed PrinterParameter by position. They then call the
 * ReceiptListener that the host activity must implement. The barcode pattern and the picture
 * chosen for replacement are kept in fields shared between calls.
 */
package ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.PropertyListFormatException;

import com.epaste.printer.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.gprinter.command.EscCommand;

import download.FileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import model.PrinterParameter;
import model.UnitEntity;

import org.xml.sax.SAXException;

import ui.ModelActivity;

import utils.BarcodeUtil;
import utils.BitmapSaver;
import utils.DensityUtil;
import utils.PrinterParameterUtils;
import utils.ToastUtils;

public class ReceiptFragment extends Fragment {
    /**
     * Argument keys; newInstance writes them and onCreate reads them back.
     */
    private static final String ARG_PATH = "path";
    private static final String ARG_REMOTE = "remote";
    private static final String ARG_FLAG = "flag";

    /**
     * Path of the printer parameter file parsed in buildReceipt.
     */
    private String path;
    /**
     * Directory used to resolve picture paths in addPicture; when null, picture paths are used
     * unchanged.
     */
    private String remote;
    /**
     * Picture loading mode: 2 downloads pictures in the background, and any other value reads them
     * from the Template folder in the app files directory.
     */
    private int flag;

    /**
     * Host activity, set in onAttach and cleared in onDetach; save and print skip the callback
     * while it is null.
     */
    private ReceiptListener listener;
    /**
     * Holds the unit views in unit order, with untagged feed-line views between them;
     * syncUnitsFromViews depends on this order.
     */
    private LinearLayout container;
    private PrinterParameter parameter;
    /**
     * Picture view chosen for replacement, set by its click listener and read when the cropped
     * image comes back.
     */
    private ImageView imageView;
    /**
     * URI of the last picked image; the crop request and the crop result both use it.
     */
    private Uri imageUri;
    /**
     * Every download started by addPicture, kept so onDestroy can cancel them.
     */
    private List<TemplateImageTask> loadTasks = new ArrayList<>();
    /**
     * Length pattern of the barcode format handled last. addBarcode sets it and renderBarcode
     * reads it, so each barcode view restores its own copy before re-rendering.
     */
    private String barcodeRegex;
    /**
     * Path of the picture being replaced; only its file name is used, to name the saved crop in
     * the cache folder.
     */
    private String pendingImagePath;
    /**
     * Loading animation shared by all picture downloads; it holds only the one from the last
     * picture added.
     */
    private AnimationDrawable animation;

    public ReceiptFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ReceiptFragment.
     */
    public static ReceiptFragment newInstance(String fileAddr, String remote, int flag) {
        ReceiptFragment fragment = new ReceiptFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, fileAddr);
        args.putString(ARG_REMOTE, remote);
        args.putInt(ARG_FLAG, flag);
        // Values travel in the arguments bundle, so they are still there when the system recreates
        // the fragment through the empty constructor.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails here when the host does not implement ReceiptListener, rather than
            // later in save or print.
            listener = (ReceiptListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnReceiptListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, path and remote stay null and flag stays 0, which selects the local
        // picture branch.
        if (getArguments() != null) {
            path = getArguments().getString(ARG_PATH);
            remote = getArguments().getString(ARG_REMOTE);
            flag = getArguments().getInt(ARG_FLAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_receipt_template, container, false);
        try {
            // A parse failure or an unknown barcode type stops building midway; the view is still
            // returned with the units added before the failure.
            buildReceipt(view);
        } catch (PropertyListFormatException | ParserConfigurationException | SAXException | IOException | ParseException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return view;
    }

    private void buildReceipt(View view) throws PropertyListFormatException, IOException, ParseException, ParserConfigurationException, SAXException {
        container = (LinearLayout) view.findViewById(R.id.ll_receipt_container);
        parameter = PrinterParameterUtils.parseParameterFile(getActivity(), path);
        // The width from the template's size option drives every width; each unit becomes 8 dp on
        // screen, so a width of 58 gives a 464 dp preview.
        int widthPrinter = Integer.valueOf(parameter.getOptionalCommand().getSize().getWidth());
        int widthDp = 8 * widthPrinter;
        int widthPx = DensityUtil.dpToPx(getActivity(), widthDp);
        ((ModelActivity) getActivity()).showSize(new int[]{widthPrinter}, ToastUtils.PrinterType.ESC);
        //调整模板宽度跟打印机对齐
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(widthPx, ViewGroup.LayoutParams.MATCH_PARENT);
        // Margins are raw pixels (20 on the left, top and bottom), while the width is converted
        // from dp.
        containerParams.setMargins(20, 20, 0, 20);
        containerParams.addRule(RelativeLayout.ABOVE, R.id.ll_operate);
        ModelActivity activity = (ModelActivity) getActivity();
        activity.setBackgroundForType(ToastUtils.PrinterType.ESC);
        activity.getContentLayout().setLayoutParams(containerParams);

        if (parameter != null) {
            List<UnitEntity> units = parameter.getUnit();
            // Units are added in list order, which is the order syncUnitsFromViews relies on when
            // writing values back.
            for (UnitEntity unit : units) {
                addUnit(unit, widthPrinter);
            }
        }
    }


    private void addUnit(UnitEntity unit, int printerWidth) {
        // Matching is exact and case-sensitive; any other name adds no view.
        String type = unit.getName();
        if (type.equals("TEXT")) {
            addText(unit, printerWidth);
        } else if (type.equals("BARCODE")) {
            addBarcode(unit, printerWidth);
        } else if (type.equals("QRCODE")) {
            addQrCode(unit, printerWidth);
        } else if (type.equals("PICTURE")) {
            addPicture(unit);
        }
    }

    private void addText(UnitEntity unit, int printerWidth) {
        String content = unit.getContent();
        int feedLines = unit.getFeedlines();
        EscCommand.ENABLE bold = EscCommand.ENABLE.OFF;
        EscCommand.ENABLE underline = EscCommand.ENABLE.OFF;
        // An EditText lets the printed text be edited in place; syncUnitsFromViews reads it back
        // from this view.
        EditText tv = new EditText(getActivity());
        //根据字库设置文本框字体与打印机字体匹配
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "kt.ttf");
        tv.setTypeface(typeface);
        // The font size is the screen width divided by a third of the printer width, in integer
        // arithmetic. For a width of 72, textSize = 576 / 24 = 24. If dpToPx turns 576 dp into
        // 1152 px, the text is 1152 / 24 = 48 px, so about 24 characters fit on a line.
        int textSize = 8 * printerWidth / 24;
        int widthPx = DensityUtil.dpToPx(getActivity(), 8 * printerWidth);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, widthPx / textSize);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setText(content);
        // Feed lines are shown as a separate untagged TextView holding one newline per feed line;
        // syncUnitsFromViews skips it because it has no tag.
        TextView tvLine = new TextView(getActivity());
        for (int i = 0; i < feedLines; i++) {
            tvLine.append("\n");
        }
        tv.setLayoutParams(params);
        tv.setBackgroundResource(R.drawable.simple_label_background);
        tv.setTag("TEXT");
        container.addView(tv);
        container.addView(tvLine);
    }

    private void addBarcode(UnitEntity unit, int printerWidth) {
        String content = unit.getCode();
        String codeType = unit.getCodeType();
        int showType = unit.getHumanReadable();
        int height = unit.getHeight();
        int feedLines = unit.getFeedlines();
        //条形码的显示方式
        boolean showNum = showType != 0;
        //qrcode单独处理
        BarcodeFormat format;
        // Each known type sets both the ZXing format and the pattern renderBarcode uses for its
        // length check. Only the EAN-8, EAN-13 and UPC-A patterns are checked there, so the ITF,
        // CODE39 and CODE128 patterns are never applied.
        if (codeType.equals("EAN8")) {
            format = BarcodeFormat.EAN_8;
            barcodeRegex = "\\d{7,8}";
        } else if (codeType.equals("EAN13")) {
            format = BarcodeFormat.EAN_13;
            barcodeRegex = "\\d{12,13}";
        } else if (codeType.equals("UPCA")) {
            format = BarcodeFormat.UPC_A;
            barcodeRegex = "\\d{11}";
        } else if (codeType.equals("ITF")) {
            barcodeRegex = "\\d{14}";
            format = BarcodeFormat.ITF;
        } else if (codeType.equals("CODE39")) {
            format = BarcodeFormat.CODE_39;
            barcodeRegex = ".*?";
        } else if (codeType.equals("CODE128")) {
            format = BarcodeFormat.CODE_128;
            barcodeRegex = ".*?";
        } else {
            ToastUtils.show(getActivity(), "Barcode type ERROR");
            // Unknown barcode types abort building; onCreateView catches the exception, keeping the
            // units built so far.
            throw new IllegalArgumentException("Barcode type ERROR");
        }

        // A height of 0 falls back to the printer width, which makes both sizes equal and switches
        // renderBarcode to its 3x scaling in both directions.
        View barcodeView = createBarcodeView(printerWidth, height == 0 ? printerWidth : height, content, feedLines, format, showNum, "BARCODE");
        container.addView(barcodeView);

        TextView tvLine = new TextView(getActivity());
        for (int i = 0; i < feedLines; i++) {
            tvLine.append("\n");
        }
        container.addView(tvLine);
    }

    private void addQrCode(UnitEntity unit, int printerWidth) {
        // The unit height is divided by 8 and capped at the printer width to give a square size. A
        // height of 400 on a 48-wide printer gives min(50, 48) = 48, rendered as 144 x 144 pixels.
        int qrSize = unit.getHeight() / 8;
        String content = unit.getCode();
        int feedLines = unit.getFeedlines();
        qrSize = Math.min(qrSize, printerWidth);
        // QR codes never show the number label and, unlike barcodes, add no feed-line view.
        View qrcodeView = createBarcodeView(qrSize, qrSize, content, feedLines, BarcodeFormat.QR_CODE, false, "QRCODE");
        container.addView(qrcodeView);
    }

    private void addPicture(UnitEntity unit) {
        String pictureUrl = unit.getPath();
        final ImageView image = new ImageView(getActivity());
        Bitmap bitmap = null;
        File file = new File(pictureUrl);
        String remoteDir = null;
        if (remote != null) {
            remoteDir = new File(remote).getPath();
        }
        String picturePath = file.getPath();
        // 路径不在远程目录下时拼接远程目录
        if (remoteDir != null && !picturePath.contains(remoteDir)) {
            // With remote "/data/t" and picture path "logo.png", the file becomes
            // "/data/t/logo.png"; a path that already contains the remote directory is kept as it
            // is.
            file = new File(remote, picturePath);
        }
        if (flag == 2) {
            animation = (AnimationDrawable) image.getDrawable();
            startAnimation(animation);
            // Each task is registered before it runs so that onDestroy can cancel it.
            TemplateImageTask loadTask = new TemplateImageTask(image);
            loadTasks.add(loadTask);
            loadTask.execute(file.getPath());
        } else {
            // This branch reads the unresolved picture path relative to the Template folder in the
            // app files directory. A missing file only logs the exception and leaves the view
            // empty.
            try (InputStream in = getActivity().getContentResolver().openInputStream(Uri.fromFile(new File(getActivity().getFilesDir() + File.separator + "Template", picturePath)))) {
                bitmap = BitmapFactory.decodeStream(in);
                image.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        image.setLayoutParams(params);
        image.setTag("PICTURE");
        // The resolved file is captured so the click listener can record which picture is being
        // replaced.
        final File templateFile = file;
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the pick-and-crop flow that onActivityResult handles, beginning with
                // request code 1.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(imageUri, "image/*");
                startActivityForResult(intent, 1);
                // These fields are read only when the result arrives, so setting them after
                // starting the activity is enough; a later click on another picture replaces them.
                imageView = image;
                pendingImagePath = templateFile.getPath();
            }
        });
        container.addView(image);
    }

    private View createBarcodeView(final int printerWidth, final int height, String content, final int feedLines, final BarcodeFormat format, boolean showNum, String tag) {
        View view = View.inflate(getActivity(), R.layout.part_barcode, null);
        final ImageView barcode = (ImageView) view.findViewById(R.id.iv_barcode);
        final TextView tvCode = (TextView) view.findViewById(R.id.tv_barcode_num);
        // The pattern is copied now because later addBarcode calls overwrite the shared field; the
        // dialog puts this copy back before rendering.
        final String regex = barcodeRegex;
        renderBarcode(barcode, tvCode, printerWidth, height, content, format);
        barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getActivity().getString(R.string.str_input_barcode));
                View dialogView = View.inflate(getActivity(), R.layout.dialog_input_barcode_num_without_picture_print, null);
                TextInputLayout inputLayout = (TextInputLayout) dialogView.findViewById(R.id.til_input_barcode_num);
                final EditText editText = inputLayout.getEditText();
                builder.setView(dialogView);
                builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entered text goes through the same checks, so on a length mismatch
                        // or an encode failure the old image and number stay.
                        String content = editText.getText().toString();
                        barcodeRegex = regex;
                        renderBarcode(barcode, tvCode, printerWidth, height, content, format);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
        // This runs after the first render, so a shown label displays the content as stored in the
        // unit. A hidden label keeps the text renderBarcode set, with any padding and check digit,
        // and syncUnitsFromViews saves whichever text the label holds.
        if (showNum) {
            tvCode.setText(content);
            // The cast requires the label's parent in part_barcode to be a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvCode.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            tvCode.setVisibility(View.VISIBLE);
        } else {
            tvCode.setVisibility(View.GONE);
        }
        // The tag tells syncUnitsFromViews which unit type this view holds.
        view.setTag(tag);
        return view;
    }

    /**
     * Encodes content into the barcode image and the number label, or shows a toast and leaves
     * both views unchanged. The length check uses the shared barcodeRegex field, which holds the
     * pattern of this view's own unit: set when the unit is added and again before each edit.
     */
    private void renderBarcode(ImageView barcode, TextView tvCode, int printerWidth, int height, String content, BarcodeFormat format) {
        // EAN-8、EAN-13、UPC-A 需要校验长度
        boolean lengthChecked = (format == BarcodeFormat.EAN_8) || (format == BarcodeFormat.EAN_13) ||
                (format == BarcodeFormat.UPC_A);
        // Only EAN-8, EAN-13 and UPC-A go through the pattern; every other format, QR included,
        // goes straight to the encoder.
        if (!lengthChecked || BarcodeUtil.matches(content, barcodeRegex)) {
            if (format == BarcodeFormat.EAN_8) {
                // EAN-8 content gets five leading zeros before the check digit step, so a 7-digit
                // input is 12 digits long when appendEan8CheckDigit receives it.
                content = "00000" + content;
                content = BarcodeUtil.appendEan8CheckDigit(content);
            }
            if (format == BarcodeFormat.EAN_13) {
                // EAN-13 only gets the check digit step, and UPC-A content is passed on as
                // entered.
                content = BarcodeUtil.appendEan13CheckDigit(content);
            }

            Map<EncodeHintType, Object> hints = new HashMap<>(2);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of 0 asks the encoder for no quiet zone around the code.
            hints.put(EncodeHintType.MARGIN, 0);
            Bitmap bitmap = null;
            try {
                // When width and height are equal (QR codes, and barcodes of height 0), both are
                // scaled 3x; otherwise the width is scaled 4x and the height 3x. A printer width
                // of 72 with height 30 gives 288 x 90 pixels.
                int barWidth = printerWidth * 3;
                int barHeight = height * 3;
                if (printerWidth != height) {
                    barWidth = printerWidth * 4;
                }
                BitMatrix result = new MultiFormatWriter().encode(content, format, barWidth, barHeight, hints);
                // One ARGB int per pixel in row-major order, so pixel (x, y) sits at y * barWidth
                // + x.
                int[] pixels = new int[barWidth * barHeight];
                // 逐个像素生成条码图片，
                // 两个for循环是图片横列扫描的结果
                for (int y = 0; y < barHeight; y++) {
                    for (int x = 0; x < barWidth; x++) {
                        if (result.get(x, y)) {
                            pixels[y * barWidth + x] = 0xff000000;
                        } else {
                            pixels[y * barWidth + x] = 0xffffffff;
                        }
                    }
                }

                // ARGB_4444 uses two bytes per pixel, and the pure black and white values survive
                // it unchanged.
                bitmap = Bitmap.createBitmap(barWidth, barHeight, Bitmap.Config.ARGB_4444);

                bitmap.setPixels(pixels, 0, barWidth, 0, 0, barWidth, barHeight);
            } catch (WriterException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            // bitmap stays null when encoding threw, so the failure toast covers content the
            // format cannot encode.
            if (bitmap == null) {
                ToastUtils.show(getActivity(), getActivity().getString(R.string.str_open_failure_try_again));
            } else {
                barcode.setImageBitmap(bitmap);
                // The label receives the encoded content, including any EAN padding and check
                // digit.
                tvCode.setText(content);
            }
        } else {
            ToastUtils.show(getActivity(), getActivity().getString(R.string.str_barcode_length_incorrectly));
        }

    }

    /**
     * Writes edited view values back into parameter's unit list by position. unitIndex counts only
     * tagged children, so the untagged feed-line TextViews are skipped. This only lines up if
     * every unit added exactly one tagged view, in unit order.
     */
    public void syncUnitsFromViews() {
        int count = container.getChildCount();
        TextView tvCode;
        String type;
        View child;
        int unitIndex = 0;
        for (int i = 0; i < count; i++) {
            child = container.getChildAt(i);
            // Feed-line views have no tag and are skipped without advancing unitIndex.
            type = (String) child.getTag();
            if (type != null) {
                if (type.equals("TEXT")) {
                    EditText tv = (EditText) child;
                    parameter.getUnit().get(unitIndex).setContent(tv.getText().toString());
                } else if (type.equals("BARCODE")) {
                    tvCode = (TextView) child.findViewById(R.id.tv_barcode_num);
                    parameter.getUnit().get(unitIndex).setCode(tvCode.getText().toString());
                } else if (type.equals("QRCODE")) {
                    tvCode = (TextView) child.findViewById(R.id.tv_barcode_num);
                    // QR text is stored via setCode, as for barcodes; addQrCode reads it from there.
                    parameter.getUnit().get(unitIndex).setCode(tvCode.getText().toString());
                } else if (type.equals("PICTURE")) {
                    // Picture views write nothing back into the unit; a replaced picture is
                    // instead saved to the cache folder in onActivityResult.
                    ImageView imageView = (ImageView) child;
                }
                // Every tagged view advances the index, pictures included.
                unitIndex++;
            }
        }
    }

    public void startAnimation(AnimationDrawable drawable) {
        // Starts only an animation that exists and is not already running, so repeated calls do
        // nothing extra.
        if (drawable != null && !drawable.isRunning()) {
            drawable.start();
        }
    }

    public void save() {
        // Views are synced first so the listener receives the edited values; with no listener
        // attached, the sync still updates parameter.
        syncUnitsFromViews();
        if (listener != null) {
            listener.onSave(parameter);
        }
    }

    public void print() {
        // Same sync-then-callback order as save, ending in onPrint.
        syncUnitsFromViews();
        if (listener != null) {
            listener.onPrint(parameter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or crop shows a toast and leaves the picture unchanged.
        if (resultCode != Activity.RESULT_OK) {
            ToastUtils.show(getActivity(), getActivity().getString(R.string.str_get_photo_failure));
            return;
        }
        switch (requestCode) {
            case 1:
                // Request 1 is the gallery pick. Its URI is stored for request 2 and handed to the
                // crop action.
                imageUri = data.getData();
                Intent intent = new Intent("com.android.camera.action.CROP");
                //设置裁剪
                intent.putExtra("crop", "true");
                intent.putExtra("return-data", false);
                ToastUtils.show(getActivity(), getActivity().getString(R.string.str_crop_image));
                intent.setDataAndType(imageUri, "image/*");
                startActivityForResult(intent, 2);
                break;
            case 2:
                Bitmap bitmap = null;
                // Request 2 reads the image back from the picked URI. It saves the image in the
                // cache folder under the file name of the picture being replaced, the same name
                // TemplateImageTask loads from.
                try (InputStream in = getActivity().getContentResolver().openInputStream(imageUri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                    BitmapSaver.save(getActivity(), bitmap, new File(getActivity().getCacheDir(), new File(pendingImagePath).getName()).getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The view shows the decoded bitmap; if reading failed the bitmap is null and the
                // image is cleared.
                imageView.setImageBitmap(bitmap);
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference stops calls into a detached activity; save and print then
        // skip the callback.
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending picture downloads when the fragment is destroyed.
        for (TemplateImageTask loadTask : loadTasks) {
            loadTask.cancel(true);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface ReceiptListener {

        /**
         * Receives the template after the views' values have been written back into it.
         */
        void onSave(PrinterParameter parameter);

        /**
         * Receives the template, synced the same way, when the user prints.
         */
        void onPrint(PrinterParameter parameter);
    }

    /**
     * Downloads one template picture into the cache folder, then shows it from there.
     */
    class TemplateImageTask extends AsyncTask<String, Void, Boolean> {

        private ImageView imageView;
        /**
         * Source path, kept from doInBackground so the result step can find the cached copy by its
         * file name.
         */
        private String filePath;

        public TemplateImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs off the main thread; the download result becomes the task result, and an
            // IOException counts as a failure.
            filePath = params[0];
            try {
                return FileDownloader.getInstance().download(getActivity(), filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread, where views may be updated. A task cancelled in onDestroy
            // gets onCancelled instead, so this step is skipped.
            showLoadResult(result);
        }

        private void showLoadResult(Boolean result) {
            // The animation field is shared, so each finished task stops the animation of the last
            // picture added.
            if (animation != null) {
                animation.stop();
            }
            if (result) {
                Bitmap bitmap = null;
                File templateImage = new File(filePath);
                // The download is read from the cache folder by file name alone; for example,
                // "/data/t/logo.png" is read from logo.png in the cache directory.
                File img = new File(getActivity().getCacheDir(), templateImage.getName());
                try (FileInputStream in = new FileInputStream(img)) {
                    //打开模板图片
                    bitmap = BitmapFactory.decodeStream(in);
                    // The decoded bitmap is written back to the same cache path.
                    BitmapSaver.save(getActivity(), bitmap, img.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A decode that yields null shows the load-failure toast, while a failed download
                // shows the download-failure toast instead.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    ToastUtils.show(getActivity(), getActivity().getString(R.string.str_load_image_failure));
                }
            } else {
                Toast.makeText(getActivity(), R.string.str_download_failure, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
