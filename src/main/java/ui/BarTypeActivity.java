/*
 * Screen that lists barcode types from a string array and returns the index the user picks. The
 * caller passes the current choice as the "type" extra. The chosen index comes back as "position"
 * with RESULT_OK.
 */
package ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.epaste.printer.R;

import ui.adapter.OptionAdapter;

public class BarTypeActivity extends BaseActivity implements OptionAdapter.OnOptionSelectedListener {
    private ListView listView;
    private Button backButton;
    public Intent intent;
    private OptionAdapter adapter;

    @Override
    public void initView() {
        activity = this;
        setContentView(R.layout.activity_bar_type);
        intent = getIntent();
        listView = (ListView) findViewById(R.id.list);
        backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void loadData() {
        // The order of this resource array defines the index values sent back to the caller.
        final String[] barcodeTypes = getResources().getStringArray(R.array.array_barcode_type);
        adapter = new OptionAdapter(this, barcodeTypes);
        adapter.setOnOptionSelectedListener(this);
        listView.setAdapter(adapter);
        if (intent != null) {
            // A missing "type" extra falls back to index 0, so the first entry is shown as
            // selected.
            int position = intent.getIntExtra("type", 0);
            adapter.setSelectedPosition(position);
        }
    }

    @Override
    public void releaseResources() {

    }

    @Override
    public void onSelected(int position) {
        Intent data = new Intent();
        // The result key "position" differs from the input key "type"; callers must read this one.
        data.putExtra("position", position);
        setResult(RESULT_OK, data);
        finish();
    }
}
