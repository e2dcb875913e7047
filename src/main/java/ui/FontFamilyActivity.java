/*
 * Shows the font types from a string-array resource as a list and returns the tapped entry to the
 * caller as the "font_type" extra with RESULT_OK, while the back button finishes with no result
 * set. initView must run before loadData, because loadData attaches listeners to the views that
 * initView looks up.
 */
package ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.epaste.printer.R;

public class FontFamilyActivity extends BaseActivity {

    private Button backButton;
    private ListView listView;
    @Override
    public void initView() {
        context=this;
        setContentView(R.layout.activity_font_family);
        backButton = (Button) findViewById(R.id.back);
        listView = (ListView) findViewById(R.id.list);
    }

    @Override
    public void loadData() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The click listener reads the same array the adapter displays, so a row position indexes
        // straight into it.
        final String[] fontTypes = getResources().getStringArray(R.array.array_font_type);
        ArrayAdapter arrayAdapter = new ArrayAdapter(FontFamilyActivity.this,R.layout.custom_spinner_item2,fontTypes);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("font_type", (CharSequence) fontTypes[position]);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void releaseResources() {

    }
}
