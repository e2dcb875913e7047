/*
 * Lets the user type label text, preview it and choose font family, size, bold style and line
 * count, returning them to the caller as an activity result. Every keystroke is mirrored into
 * previewText, which is the source for the text and size that are returned. Each choice is saved
 * in the "gprinter_sharedprf" preferences as it is made, and loadData restores them. loadData
 * reads views that initView creates, so initView must run before it. Font family selection goes
 * out to FontFamilyActivity and comes back through onActivityResult.
 */
package ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.epaste.printer.R;

import log.LogUtil;
import ui.dialog.DialogUtil;
import ui.watcher.LengthLimitWatcher;

public class EditTextActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    private static final String TAG = EditTextActivity.class.getSimpleName();
    //文本编辑界面
    private EditText editText;
    /**
     * Both the returned text and the returned size are read from this view, not from editText.
     */
    private TextView previewText;
    private Button fontFamilyButton;
    private Button fontSizeButton;
    private Button fontBoldButton;
    private Button sureButton;
    private Button backButton;
    private Spinner lineSpinner;//文本行数
    private boolean bold=false;
    /**
     * One of the four names handled in applyFontType; it is returned to the caller as the "type"
     * extra.
     */
    private String fontType;
    /**
     * Size in sp; setTextSize(int) uses sp by default, so the stored value and the preview agree.
     */
    private int fontSize;
    /**
     * Number of lines, set to spinner position + 1 and returned as the "column" extra.
     */
    private int lineCount;

    /**
     * 根据手机分辨率从 px(像素) 转成为 sp
     *
     * @return int
     */
    private int pxToSp(Context context, float pxValue) {
        // Divides by scaledDensity and rounds to the nearest integer, e.g. 72 px at scaledDensity
        // 3 gives 24 + 0.5 = 24.5, which truncates to 24 sp.
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / scale + 0.5f);
    }


    /**
     * A null or unrecognised name leaves fontType and the typeface unchanged; the bold field
     * decides the style, and "Default" loads the kt.ttf asset again on every call.
     */
    private void applyFontType(String fonttype) {
        if(fonttype==null){
            return ;
        }
        LogUtil.logDebug(TAG,"fonttype = "+ fonttype);
        switch (fonttype){
            case "Sans-serif":
                fontType="Sans-serif";
                if(bold){
                    previewText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                }else {
                    previewText.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                }
                break;
            case "Serif":
                fontType="Serif";
                if(bold){
                    previewText.setTypeface(Typeface.SERIF, Typeface.BOLD);
                }else{
                    previewText.setTypeface(Typeface.SERIF, Typeface.NORMAL);
                }
                break;
            case "Monospace":
                fontType="Monospace";
                if(bold){
                    previewText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                }else{
                    previewText.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
                }
                break;
            case "Default":
                fontType="Default";
                if(bold){
                    previewText.setTypeface(Typeface.createFromAsset(getAssets(), "kt.ttf"),Typeface.BOLD);
                }else{
                    previewText.setTypeface(Typeface.createFromAsset(getAssets(), "kt.ttf"),Typeface.NORMAL);
                }
                break;
        }
    }

    @Override
    public void initView() {
        // Keeps this screen in the inherited activity reference used as the context for toasts,
        // dialogs and the font picker intent.
        activity = this;
        setContentView(R.layout.activity_edit_text);

        lineSpinner=(Spinner) findViewById(R.id.sp_textLines);
        ArrayAdapter<String> linesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.array_text_lines));
        lineSpinner.setAdapter(linesAdapter);
        lineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The spinner position, not the line count, is saved, so loadData can pass it
                // straight back to setSelection.
                lineCount=position+1;
                getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE).edit().putInt("text_lines",position).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // With orientation 0 the spinner is hidden, but loadData still gives it the saved
        // selection.
        if(MainActivity.orientation == 0) {
            lineSpinner.setVisibility(View.GONE);
        }

        backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        fontFamilyButton = (Button) findViewById(R.id.font_family);
        fontFamilyButton.setOnClickListener(this);

        fontSizeButton = (Button) findViewById(R.id.font_size);
        fontSizeButton.setOnClickListener(this);

        fontBoldButton = (Button) findViewById(R.id.font_bold);
        fontBoldButton.setOnClickListener(this);

        editText = (EditText) findViewById(R.id.edit);
        // Registering this screen as the watcher is what makes afterTextChanged copy each edit
        // into the preview.
        editText.addTextChangedListener(this);

        previewText = (TextView) findViewById(R.id.text);
        // Initial typeface only; loadData then applies the saved family through applyFontType.
        previewText.setTypeface(Typeface.createFromAsset(getAssets(), "kt.ttf"));

        sureButton = (Button) findViewById(R.id.sure);
        sureButton.setOnClickListener(this);

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        previewText.setText(editable);
    }

    @Override
    public void loadData() {
        // The defaults when nothing is saved are "Default", not bold, 24 sp and the first line
        // option.
        fontType = getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE).getString("font_type","Default");
        bold=getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE).getBoolean("font_bold",false);
        fontSize=getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE).getInt("font_size",24);
        lineSpinner.setSelection(getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE).getInt("text_lines",0));
        applyFontType(fontType);
        previewText.setTextSize(fontSize);
    }

    @Override
    public void releaseResources() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 comes from the font family button; the chosen name is saved before it
        // is applied, so loadData restores it next time.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 100 && data != null) {
            String fontType = data.getCharSequenceExtra("font_type").toString();
            getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE).edit().putString("font_type",fontType).commit();
            applyFontType(fontType);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.font_family:
                Intent intent = new Intent(EditTextActivity.activity, FontFamilyActivity.class);
                startActivityForResult(intent, 100);
                break;
            case R.id.font_size:
                View fontSizeLayout = getLayoutInflater().inflate(R.layout.dialog_font_size, null);
                final EditText size = (EditText) fontSizeLayout.findViewById(R.id.size);
                // The dialog starts from the preview's current size, converted back from px to sp.
                size.setText(String.valueOf(pxToSp(EditTextActivity.activity, previewText.getTextSize())));
                size.setSelection(size.getText().length());
                // When the watcher reports its limit, a toast is shown, the field is reset to the
                // string it passes and the cursor moves to the end.
                size.addTextChangedListener(new LengthLimitWatcher(50).setOnLimitListener(new LengthLimitWatcher.OnLimitListener() {
                    @Override
                    public void onLimit(String s) {
                        Toast.makeText(EditTextActivity.activity, getString(R.string.str_text_size_prompt), Toast.LENGTH_SHORT).show();
                        size.setText(s);
                        size.setSelection(size.getText().length());
                    }
                }));
                DialogInterface.OnClickListener onFontSureButtonClickedListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // An empty field keeps the previous size and saves nothing.
                        if(!TextUtils.isEmpty(size.getText().toString())) {
                            fontSize = Integer.valueOf(size.getText().toString());
                            previewText.setTextSize(fontSize);
                            getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE).edit().putInt("font_size",fontSize).commit();
                        }else{
                            previewText.setTextSize(fontSize);
                        }
                    }
                };
                DialogUtil.showDialog(activity, fontSizeLayout, getString(R.string.font_size_label), getString(R.string.sure), onFontSureButtonClickedListener);
                break;
            case R.id.font_bold:
                // The new style is built from the current typeface, so the chosen family is kept
                // while only the weight changes.
                if (bold){
                    bold=false;
                    previewText.setTypeface(Typeface.create(previewText.getTypeface(),Typeface.NORMAL));
                }else{
                    bold=true;
                    previewText.setTypeface(Typeface.create(previewText.getTypeface(),Typeface.BOLD));
                }
                getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE).edit().putBoolean("font_bold",bold).commit();
                break;
            case R.id.sure:
                if(TextUtils.isEmpty(previewText.getText().toString())){
                    Toast.makeText(EditTextActivity.activity,R.string.text_is_empty, Toast.LENGTH_SHORT).show();
                }else{
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("text", previewText.getText().toString());
                    // Size is read back from the preview and converted to sp, e.g. 24 sp shown at
                    // scaledDensity 3 is 72 px, which returns 24.
                    resultIntent.putExtra("size", pxToSp(EditTextActivity.activity, previewText.getTextSize()));
                    resultIntent.putExtra("column", lineCount);
                    // Style 1 means bold and 0 means normal.
                    if (bold) {
                        resultIntent.putExtra("style", 1);
                    } else {
                        resultIntent.putExtra("style", 0);
                    }
                    resultIntent.putExtra("type", fontType);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                break;
        }
    }
}
