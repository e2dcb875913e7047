/*
 * Hosts a receipt template editor, turns the edited template into ESC printer commands and sends
 * them to the current printer connection. onCreate reads the "type", "remote" and "fileName"
 * extras, and setupFragment puts a ReceiptFragment into the container, reading the template from
 * the cache directory when a remote name is given and from fileName as a path otherwise. The
 * fragment reports back through the ReceiptListener callbacks. onSave rebuilds escCommand from the
 * template's units, printCopies sends it, and onPrint asks for a name and stores the parameters as
 * a plist under "Template". The print button calls the fragment's save and then printCopies, and
 * the save button calls the fragment's print.
 */
package ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.PropertyListFormatException;

import com.epaste.printer.R;
import com.gprinter.command.EscCommand;

import db.SettingDao;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import model.OptionalCommandEntity;
import model.PrinterParameter;
import model.UnitEntity;

import org.apache.commons.lang.ArrayUtils;
import org.xml.sax.SAXException;

import ui.fragment.ReceiptFragment;
import utils.App;
import utils.BarcodeUtil;
import utils.PrinterConnection;
import utils.PrinterParameterUtils;
import utils.StoragePaths;
import utils.ToastUtils;
import utils.ToolbarUtils;

public class ModelActivity extends BaseActivity implements View.OnClickListener, ReceiptFragment.ReceiptListener {
    private String remoteName;
    private String fileName;
    /**
     * Set in onCreate: true when the intent has no "remote" extra. printCopies uses it to choose
     * whether the copy count comes from the template or from SettingDao.
     */
    private boolean localFile;
    private ReceiptFragment receiptFragment;
    /**
     * Created once by initCommand and reused. Each onSave clears it and rebuilds it, so it always
     * holds the commands for the most recently saved template.
     */
    private EscCommand escCommand;
    /**
     * Starts at 1 and is replaced by the template's Copies value in onSave when the template has
     * one.
     */
    private int copies = 1;
    private TextView printerModelText;
    private PrinterParameter printerParameter;
    private LinearLayout contentLayout;
    /**
     * Captured in onCreate before anything changes the layout, so setBackgroundForType can put the
     * layout's own background back for TSC.
     */
    private Drawable originalBackground;
    private String printerType;
    private MenuItem connectStatusItem;

    // resSource: 2 = remote template in the cache directory, 1 = local template
    private void setupFragment(String type, int resSource)
            throws PropertyListFormatException, ParserConfigurationException, ParseException, IOException, SAXException {
        // For a remote template fileName is only a name inside the cache directory. For a local
        // one it is already a full path.
        String path = null;
        if (resSource == 2) {
            path = getCacheDir() + File.separator + fileName;
        } else if (resSource == 1) {
            path = fileName;
        } else {
            // Any other source value stops here, before the buttons get listeners, so they do
            // nothing on this screen.
            Toast.makeText(this, R.string.str_init_template_error, Toast.LENGTH_SHORT).show();
            return;
        }
        Button printButton = findViewById(R.id.btn_print);
        Button saveButton = findViewById(R.id.btn_save);
        printerModelText = findViewById(R.id.tv_printer_model);
        printButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // The toolbar must already be installed as the action bar, which onCreate does through
        // ToolbarUtils before calling this method.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only "ESC" templates get a fragment. For any other type the buttons are wired but
        // receiptFragment stays null.
        if ("ESC".equals(type)) {
            receiptFragment = ReceiptFragment.newInstance(path, remoteName, resSource);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, receiptFragment).commit();
        } else {
            Toast.makeText(this, R.string.str_template_type_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Flattens the Byte vector to a byte array and Base64 text, and logs the vector's text form.
     * Only the original vector is passed to the connection.
     */
    private void sendCommand(Vector<Byte> command, ToastUtils.PrinterType printerType) {
        byte[] commandBytes = ArrayUtils.toPrimitive(command.toArray(new Byte[command.size()]));
        int commandSize = command.size();
        String commandStr = command.toString();
        Log.d("ModelActivity", commandStr);
        String encode = Base64.encodeToString(commandBytes, Base64.DEFAULT);
        PrinterConnection connection = PrinterConnection.getCurrent();
        // With no current connection the command is dropped without any message to the user.
        if (connection != null) {
            connection.sendData(command);
        }
    }

    /**
     * Reuses a single EscCommand. Clearing first keeps commands from an earlier build from being
     * printed again. Every build then starts with the printer-initialize command and a barcode
     * width of 1.
     */
    private void initCommand() {
        if (escCommand == null) {
            escCommand = new EscCommand();
        }
        escCommand.getCommand().clear();
        escCommand.addInitializePrinter();
        escCommand.addSetBarcodeWidth((byte) 1);
    }

    /**
     * Only "ESC" printers do anything here. The fragment's save runs first, and then whatever
     * escCommand holds is sent.
     */
    private void onPrintClick() throws RemoteException {
        ToastUtils.PrinterType printerType = ToastUtils.PrinterType.TSC;
        if ("ESC".equals(this.printerType)) {
            printerType = ToastUtils.PrinterType.ESC;
        }
        if ("ESC".equals(this.printerType)) {
            receiptFragment.save();
            // printCopies appends to escCommand, which only initCommand creates, so onSave must
            // have run at least once before this point.
            printCopies();
        }
    }

    private void onSaveClick() {
        // For a non-ESC type only a toast is shown, because no fragment exists.
        if ("ESC".equals(printerType)) {
            receiptFragment.print();
        } else {
            ToastUtils.show(this, getString(R.string.str_template_print_mode_error));
        }
    }

    /**
     * Appends a feed of 7 lines after the last unit so the printout clears the printer, then sends
     * the same command vector once per copy.
     */
    private void printCopies() {
        escCommand.addPrintAndFeedLines((byte) 7);
        // Example: a local template whose Copies N is "3" prints 3 times. A remote template
        // ignores that value and uses the count stored through SettingDao.
        if (!localFile) {
            copies = SettingDao.getCopy(this);
        }
        for (int i = 0; i < copies; i++) {
            sendCommand(escCommand.getCommand(), ToastUtils.PrinterType.ESC);
        }
    }

    /**
     * ReceiptListener callback that rebuilds escCommand from the parameters. It also keeps the
     * parameters in a field for later use.
     */
    @Override
    public void onSave(PrinterParameter printerParameter) {
        this.printerParameter = printerParameter;
        initCommand();
        // The local name shadows the copies field, so the field is written through this.copies. A
        // non-numeric N makes parseInt throw a NumberFormatException.
        OptionalCommandEntity.Copies copies = this.printerParameter.getOptionalCommand().getCopies();
        if (copies != null) {
            this.copies = Integer.parseInt(copies.getN());
        }
        List<UnitEntity> units = printerParameter.getUnit();
        // Units are turned into commands in list order, which sets the order of items on the
        // paper. Names other than the four below add nothing.
        for (int i = 0; i < units.size(); i++) {
            UnitEntity unitEntity = units.get(i);
            String name = unitEntity.getName();
            if (name.equals("BARCODE")) {
                String code = unitEntity.getCode();
                String codeType = unitEntity.getCodeType();
                int humanReadable = unitEntity.getHumanReadable();
                int height = unitEntity.getHeight();
                // The HRI position is set only when the flag is exactly 1. Otherwise the printer
                // keeps its current HRI setting.
                if (humanReadable == 1) {
                    escCommand.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW);
                }
                // Types are compared exactly and with case. An unmatched type adds no barcode,
                // although the HRI position command may already have been added.
                if (codeType.equals("EAN8"))
                    escCommand.addEAN8(code);
                if (codeType.equals("EAN13"))
                    escCommand.addEAN13(code);
                if (codeType.equals("UPCA"))
                    escCommand.addUPCA(code);
                if (codeType.equals("ITF"))
                    escCommand.addITF(code);
                if (codeType.equals("CODE39"))
                    escCommand.addCODE39(code);
                // CODE128 data goes through genCode128 first, while the other symbologies receive
                // the raw code string.
                if (codeType.equals("CODE128"))
                    escCommand.addCODE128(escCommand.genCode128(code));
            } else if (name.equals("QRCODE")) {
                String code = unitEntity.getCode();
                int cellWidth = unitEntity.getCellWidth();
                // The cell width is cast to a byte, so only its low 8 bits reach the printer.
                escCommand.addSelectSizeOfModuleForQRCode((byte) cellWidth);//2D码打印大小
                escCommand.addSelectErrorCorrectionLevelForQRCode((byte) 0x30);
                escCommand.addStoreQRCodeData(code);//二维码内容
                escCommand.addPrintQRCode();
            } else if (name.equals("TEXT")) {
                String content = unitEntity.getContent();
                // Each text unit is printed straight away and followed by its own line feed count,
                // cast to a byte.
                byte feedLines = (byte) unitEntity.getFeedlines();
                escCommand.addText(content);
                escCommand.addPrintAndFeedLines(feedLines);
            } else if (name.equals("PICTURE")) {
                String path = unitEntity.getPath();
                // Pictures with no path are skipped, so a template can hold an empty picture slot.
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                String cacheDir = getCacheDir().getPath();
                File file = new File(path);
                // A path that does not already contain the cache directory is treated as relative
                // to it. For example, "logo.png" becomes "<cacheDir>/logo.png".
                if (!path.contains(cacheDir)) {
                    file = new File(cacheDir, path);
                }
                // The paper width comes from the template's size as a string and must parse as an
                // integer. The image is given 10 less, so a width of 80 becomes 70.
                int width = Integer.valueOf(printerParameter.getOptionalCommand().getSize().getWidth());
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                // A missing or unreadable picture is skipped like an empty path.
                if (bitmap == null) {
                    continue;
                }
                escCommand.addRastBitImage(bitmap, width - 10, 0);
            }
        }
    }

    /**
     * TSC gets the layout's original background back. Every other type gets plain white.
     * setBackground only exists from API 16, so older devices use the older call.
     */
    public void setBackgroundForType(ToastUtils.PrinterType printerType) {
        if (printerType == ToastUtils.PrinterType.TSC) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                contentLayout.setBackgroundDrawable(originalBackground);
            } else {
                contentLayout.setBackground(originalBackground);
            }
        } else {
            contentLayout.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * The receipt form shows only size[0]. The label form reads size[0] and size[1], so it needs
     * an array of at least two elements.
     */
    public void showSize(int[] size, ToastUtils.PrinterType printerType) {
        if (printerType == ToastUtils.PrinterType.ESC) {
            printerModelText.setText(String.format("(%s) %s mm", getString(R.string.str_receipt), size[0]));
        } else {
            printerModelText.setText(String.format("(%s) %s mm x %s mm", getString(R.string.str_label), size[0], size[1]));
        }
    }

    @Override
    public void onPrint(final PrinterParameter printerParameter) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View view;
        view = View.inflate(this, R.layout.dialog_input_save_name, null);
        TextInputLayout textInputLayout = view.findViewById(R.id.til_input_save_name);
        final EditText nameEditText = textInputLayout.getEditText();
        dialogBuilder.setView(view);
        dialogBuilder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String fileName = nameEditText.getText().toString();
                // An empty name only shows a toast. The dialog still closes, and the user must
                // start again.
                if (TextUtils.isEmpty(fileName)) {
                    ToastUtils.show(ModelActivity.this, getString(R.string.str_save_file_name_cannot_empty));
                    return;
                }
                // If a plist with this name already exists under the app directory's Template
                // folder, the method returns without saving or showing a message.
                if (BarcodeUtil.fileExists(StoragePaths.APP_DIR + File.separator + "Template" + File.separator + fileName + ".plist")) {
                    return;
                }
                try {
                    // The result is reported as a toast. An IOException is logged and reported the
                    // same way as a false return.
                    boolean saved = PrinterParameterUtils.saveParameterToLocation(ModelActivity.this, printerParameter,
                            "Template" + File.separator + fileName + ".plist", true);
                    if (saved) {
                        ToastUtils.show(ModelActivity.this, getString(R.string.str_save_success));
                    } else {
                        ToastUtils.show(ModelActivity.this, getString(R.string.str_save_failure));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtils.show(ModelActivity.this, getString(R.string.str_save_failure));
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialogBuilder.show();
    }

    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    @Override
    public void onClick(View view) {
        // A RemoteException from printing is only logged, and the user sees no message.
        switch (view.getId()) {
            case R.id.btn_save:
                onSaveClick();
                break;
            case R.id.btn_print:
                try {
                    onPrintClick();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model);
        registerBluetoothReceiver();
        Toolbar toolbar = findViewById(R.id.toolbar);
        ToolbarUtils.setupToolbar(this, toolbar);
        Intent intent = getIntent();
        printerType = intent.getStringExtra("type");
        remoteName = intent.getStringExtra("remote");
        fileName = intent.getStringExtra("fileName");
        contentLayout = this.findViewById(R.id.linearlayout);
        originalBackground = contentLayout.getBackground();
        if (!TextUtils.isEmpty(printerType)) {
            try {
                if (TextUtils.isEmpty(remoteName)) {
                    setupFragment(printerType, 1);
                    // localFile is set after setupFragment returns. If setupFragment throws,
                    // localFile keeps its default of false.
                    localFile = true;
                } else {
                    setupFragment(printerType, 2);
                    localFile = false;
                }
            } catch (PropertyListFormatException | ParserConfigurationException | ParseException | IOException | SAXException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, R.string.str_path_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        connectStatusItem = menu.findItem(R.id.action_connect_status);
        connectStatusItem.setTitle(((App) getApplication()).statusTitle);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Unlike onResume, this call does not check for null, so it relies on the menu having been
        // created already.
        connectStatusItem.setTitle(((App) getApplication()).statusTitle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the menu may not be created yet, hence the null check.
        if (connectStatusItem != null) {
            connectStatusItem.setTitle(((App) getApplication()).statusTitle);
        }
    }
}
