/*
 * Lists the entries under the history folder on external storage and lets the user open or delete
 * one. A tap shows a dialog with the stored image and two buttons: openButton starts MainActivity with
 * that entry's content.plist path and the type read by PrinterParameterUtils, and deleteButton deletes the
 * entry. A long press deletes without asking. historyNames is the shared state: the adapter shows
 * it, every handler maps row i to index size-1-i, and the list, adapter and folders on disk must
 * be changed together.
 */
package ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.epaste.printer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ui.adapter.HistoryAdapter;

import utils.PrinterParameterUtils;

public class HistoryActivity extends Activity  {

    private ListView listView;
    private HistoryAdapter adapter;
    /**
     * Names oldest first; row i refers to index size-1-i, so with three
     * names row 0 is index 2 and row 2 is index 0.
     */
    private List<String> historyNames;

    private void initView() {
        listView = (ListView) findViewById(R.id.lv);
        historyNames = new ArrayList<>();
        adapter = new HistoryAdapter(this, historyNames);
        listView.setAdapter(adapter);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Deletes a directory tree depth-first: files directly, subdirectories by recursion, then the
     * emptied directory itself. A plain file or a missing path passed in is left untouched.
     */
    public static void deleteRecursively(File file) {
        if (file != null && file.exists() && file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (child.isFile()) {
                    child.delete();
                } else if (child.isDirectory()) {
                    deleteRecursively(child);
                }
            }
            file.delete();
        }
    }

    private void loadHistory() {
        String mainPath = Environment.getExternalStorageDirectory() + "/epaste/history";
        final File mainFile = new File(mainPath);
        File[] modelFiles = mainFile.listFiles();
        // listFiles returns null when the folder is absent or is not a directory, which leaves the
        // list empty.
        if (modelFiles != null) {
            // the time-stamp names sort oldest first, so the reversed rows show the newest first
            Arrays.sort(modelFiles);
            for (int i = 0; i < modelFiles.length; i++) {
                historyNames.add(modelFiles[i].getName());
                adapter.notifyDataSetChanged();
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this);
                View dialogView = View.inflate(HistoryActivity.this, R.layout.dialog_history, null);
                ImageView iv = (ImageView) dialogView.findViewById(R.id.iv);
                // The same reversed index picks the preview image, so the dialog shows the entry
                // that was tapped.
                Bitmap bitmap = HistoryAdapter.loadHistoryImage(historyNames.get(historyNames.size() - 1 - i));
                iv.setImageBitmap(bitmap);
                builder.setView(dialogView);
                final AlertDialog dialog = builder.show();
                ImageButton openButton = (ImageButton) dialogView.findViewById(R.id.ib1);
                ImageButton deleteButton = (ImageButton) dialogView.findViewById(R.id.ib2);
                openButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String modelPath = Environment.getExternalStorageDirectory() + "/epaste/history/" +
                                historyNames.get(historyNames.size() - 1 - i) + "/content.plist";
                        File modelFile = new File(modelPath);
                        String modelType=null;
                        // A failed read leaves modelType null, and null is still sent as the type
                        // extra.
                        try {
                            modelType = PrinterParameterUtils.readTypeFromFile(modelFile.getPath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(HistoryActivity.this, MainActivity.class);
                        intent.putExtra("fileName",modelFile.getPath());
                        intent.putExtra("type",modelType);
                        intent.putExtra("from_modle",true);
                        // NAME carries the bare history entry name, while fileName carries the
                        // full plist path.
                        intent.putExtra("NAME",historyNames.get(historyNames.size()-1-i));
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        File delFile = new File(Environment.getExternalStorageDirectory() + "/epaste/history/" +
                                historyNames.get(historyNames.size() - 1 - i));
                        // The entry's folder is removed from disk before its name leaves the list,
                        // and both use the same size-1-i index because it is computed before the
                        // removal shifts the list.
                        deleteRecursively(delFile);
                        historyNames.remove(historyNames.size() - 1 - i);
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });

            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                File delFile = new File(Environment.getExternalStorageDirectory() + "/epaste/history/" +
                        historyNames.get(historyNames.size() - 1 - i));
                deleteRecursively(delFile);
                historyNames.remove(historyNames.size() - 1 - i);
                adapter.notifyDataSetChanged();
                return true;
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        // initView must run first, because loadHistory fills the historyNames list and adapter
        // that initView creates.
        initView();
        loadHistory();
    }


}
