/*
 * Lists printer template files (.plist) found in local folders and lets the user open, delete or
 * share them, and browses a folder listing from FileDownloader to download more templates.
 * loadData wires the tabs and lists, then, once storage permission is held, initTemplateList fills
 * the static templates list through loadDefaultDirs, loadPath and scanDirectory. The add tab lists
 * folders with ListFilesTask into fileList, and onItemClick either moves currentDir into a folder
 * or starts DownloadTemplateTask plus a Glide fetch of the preview image. DownloadTemplateTask
 * uses the fileHelper that ListFilesTask assigns, so a listing must have run before any download.
 * currentDir is shared by navigation, onRefresh and the listing-failure handler.
 */
package ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.epaste.printer.R;

import download.FileDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import log.LogUtil;

import model.PrinterParameter;
import model.Template;

import org.xml.sax.SAXException;

import com.dd.plist.PropertyListFormatException;

import ui.adapter.LabelSizeAdapter;
import ui.adapter.TemplateAdapter;
import ui.dialog.DialogUtil;

import utils.DeviceInfo;
import utils.PrinterParameterUtils;
import utils.StoragePaths;
import utils.ToastUtils;

/**
 * Serves as its own swipe-refresh, click and item-click listener: onRefresh relists the add tab,
 * onClick switches tabs, and onItemClick handles taps in the add list. The static helpers below
 * use context from BaseActivity, so that field is static there.
 */
public class TemplateActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String tag = TemplateActivity.class.getSimpleName();

    private ImageView localImage, commonImage, addImage;
    private ListView localList;
    private ListView commonList;
    private ListView addList;
    private ListView importList;
    /**
     * Static so the static deleteTemplate can refresh it; initTemplateList builds a new adapter
     * over the same shared list each time.
     */
    private static TemplateAdapter templateAdapter;
    /**
     * Static and shared with the static helpers, so it outlives one activity instance;
     * releaseResources and each reload clear it before it is filled again.
     */
    private static List<Template> templates = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;
    private Button backButton;
    /**
     * Listing for the add tab; each entry maps "key_path" to the name used to build the next path
     * and "key_name" to the preview image name. ListFilesTask replaces this reference, so the
     * adapter gets the new list through setItems.
     */
    private List<Map<String, String>> fileList = new ArrayList<>(20);
    private LabelSizeAdapter<String> dirAdapter;
    /**
     * Assigned only inside ListFilesTask and then used by DownloadTemplateTask.
     */
    private FileDownloader fileHelper;
    /**
     * Folder shown in the add tab; starts at the root, moves down on a folder tap, up on "..", and
     * back up when a listing fails.
     */
    private File currentDir = new File("/");
    private String currentPath="";
    /**
     * Each listing that succeeds is pushed here.
     */
    private Stack<List<Map<String, String>>> pathHistory = new Stack<>();
    private LinearLayout commonLayout, addLayout, localLayout;

    private String printerType;
    private String fileName;
    private RelativeLayout mainTab;
    private LinearLayout stateLayout, previewLayout, customLayout;
    private ImageView templateImage;
    private TextView templateText;
    /**
     * Base of the two receive folders scanned by loadDefaultDirs; scanDirectory also checks paths
     * against it.
     */
    private String rootDir = Environment.getExternalStorageDirectory() + File.separator + "tencent";
    private PrinterParameter printerParameter;
    private String savedTemplatePath;


    /**
     * Looks up the views, marks the template tab as the current one with the clicked icon and
     * yellow text, and registers the tab and back listeners. Item listeners on the lists are set
     * later in loadData, which relies on these fields being filled first.
     */
    @Override
    public void initView() {
        context = this;
        setContentView(R.layout.activity_template);
        mainTab = (RelativeLayout) findViewById(R.id.main_tab);
        stateLayout = (LinearLayout) findViewById(R.id.state);
        previewLayout = (LinearLayout) findViewById(R.id.preview);
        customLayout = (LinearLayout) findViewById(R.id.custom);
        templateImage = (ImageView) findViewById(R.id.template_image);
        templateImage.setImageResource(R.mipmap.model_click);
        templateText = (TextView) findViewById(R.id.template_text);
        templateText.setTextColor(Color.YELLOW);
        commonLayout = (LinearLayout) findViewById(R.id.common);
        commonImage = (ImageView) findViewById(R.id.common_image);
        commonLayout.setOnClickListener(this);
        localLayout = (LinearLayout) findViewById(R.id.local);
        localImage = (ImageView) findViewById(R.id.local_image);
        localLayout.setOnClickListener(this);
        addLayout = (LinearLayout) findViewById(R.id.add);
        addImage = (ImageView) findViewById(R.id.add_image);
        addLayout.setOnClickListener(this);
        addList = (ListView) findViewById(R.id.add_list);
        localList = (ListView) findViewById(R.id.loacl_list);
        commonList = (ListView) findViewById(R.id.common_list);
        importList = (ListView) findViewById(R.id.import_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);
        backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(this);
    }


    /**
     * Hands the file to any app that takes ACTION_SEND, with the same file URI as data and as
     * EXTRA_STREAM. FLAG_ACTIVITY_NEW_TASK lets the start go through the shared static context.
     */
    public static void shareFile(File savedFile) {
        Intent shareIntent = new Intent();
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setDataAndType(Uri.fromFile(savedFile), "*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(savedFile));
        context.startActivity(shareIntent);
    }

    /**
     * Asks for confirmation, then removes the entry at position from templates and deletes the
     * file and its preview image. position must still index the same template when the user
     * confirms, since the list is not searched again.
     */
    public static void deleteTemplate(final File saved, final int position) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // Callers pass .plist files only, so dropping the last 6 characters strips the extension:
        // "label.plist" becomes "label" in the title.
        alertDialog.setTitle(context.getString(R.string.str_delete_saved_content)+saved.getName().substring(0, saved.getName().length() - 6) + "?");
        alertDialog.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removed from the list first; the adapter is notified only after both files are
                // handled.
                templates.remove(position);
                // The preview image is matched by the text before the first dot, so "a.b.plist"
                // looks for "a.png" under StoragePaths.APP_DIR.
                String imagePath = StoragePaths.APP_DIR + File.separator + saved.getName().split("\\.")[0] + ".png";
                // The delete result is not checked, so a file that cannot be removed still
                // disappears from the list.
                saved.delete();
                File imageFile = new File(imagePath);
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                templateAdapter.notifyDataSetChanged();
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * A null folder is listed as the root. A new ListFilesTask is created per call, as an
     * AsyncTask instance can run only once.
     */
    private void loadDirectory(File currentFile) throws UnsupportedEncodingException {
        if(currentFile==null){
            ListFilesTask filesTask = new ListFilesTask();
            filesTask.execute(new File("/").getPath());
        }else {
            ListFilesTask task = new ListFilesTask();
            task.execute(currentFile.getPath());
        }
    }
    /**
     * Lists one path in the background; on failure fileList keeps its previous reference, so
     * onPostExecute shows the previous listing again and the handler moves currentDir back up to
     * match it.
     */
    class ListFilesTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            LogUtil.logError("path -->", params[0]);
           fileHelper =  FileDownloader.getInstance();
            try {
               // Written on the worker thread and read in onPostExecute on the main thread;
               // AsyncTask orders these so the new list is visible there.
               fileList = fileHelper.listFiles(params[0]);
                pathHistory.add(fileList);
            } catch (IOException e) {
                // The failure goes through handler because the toast and the spinner must be
                // touched on the main thread.
                Message message = handler.obtainMessage();
                message.what = 1;
                handler.sendMessage(message);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dirAdapter.setItems(fileList);
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Created with the activity on the main thread, so messages run there. what 1 means a listing
     * failed; it reports the error, stops the spinner and steps currentDir up one level unless it
     * is already the root.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    Toast.makeText(TemplateActivity.this, getString(R.string.str_date_fail), Toast.LENGTH_SHORT).show();
                    refreshLayout.setRefreshing(false);
                    // Tapping "docs" from "/" sets currentDir to "/docs"; if that listing fails,
                    // this puts it back to "/", the folder still shown.
                    File parentFile = currentDir.getParentFile();
                    if (parentFile != null) {
                        currentDir = parentFile;
                    }
                    LogUtil.logError(tag, getString(R.string.str_date_fail));
                    break;
                default:
                    break;
            }
            return false;
        }
    });


    /**
     * Both branches show the local list, bind a new adapter to templates and scan the default
     * folders. When the intent's "tag" extra is 100, the common and add tabs are removed from the
     * layout (GONE); otherwise they stay and only their indicators and lists are hidden.
     */
    private void initTemplateList() {
        if(100 == getIntent().getIntExtra("tag", 0)){
            commonLayout.setVisibility(View.GONE);
            localImage.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
            localList.setVisibility(View.VISIBLE);
            templateAdapter = new TemplateAdapter(this, templates);
            localList.setAdapter(templateAdapter);
            loadDefaultDirs();
        }else {
            commonImage.setVisibility(View.INVISIBLE);
            localImage.setVisibility(View.VISIBLE);
            addImage.setVisibility(View.INVISIBLE);
            addList.setVisibility(View.INVISIBLE);
            commonList.setVisibility(View.INVISIBLE);
            importList.setVisibility(View.INVISIBLE);
            localList.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
            templateAdapter = new TemplateAdapter(this, templates);
            localList.setAdapter(templateAdapter);
            loadDefaultDirs();
        }
    }

    /**
     * Folders are scanned in this order, so app templates come before received files in the list;
     * a missing folder adds nothing.
     */
    private void loadDefaultDirs() {
        //加载本应用的模版文件夹
        loadPath(StoragePaths.APP_DIR);
        //加载QQ和微信接收文件的目录
        loadPath(rootDir + File.separator + "QQfile_recv");
        loadPath(rootDir + File.separator + "MicroMsg" + File.separator + "Download");
    }

    /**扫描该路径下的模版文件，路径以"."结尾时扫描其上级目录
     *
     * @param path 要扫描的路径
     */
    public void loadPath(String path) {
        // For "/a/b/." the name is ".", so "/a/b" is scanned; any other path is scanned as given.
        File pathFile = new File(path);
        String name = pathFile.getName();
        String contentPath;
        if (".".equals(name)) {
            contentPath = pathFile.getParent();
        } else {
            contentPath = path;
        }
        scanDirectory(new File(contentPath));
    }

    /**
     * The state, custom and preview tabs open another activity and finish this one; the main tab
     * just finishes. The lists are then wired, and the template list loads only after the
     * permission check.
     */
    @Override
    public void loadData() {
        stateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, StateActivity.class);
                context.startActivity(intent);
                finish();
            }
        });
        customLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CustomActivity.class);
                context.startActivity(intent);
                finish();
            }
        });
        mainTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        previewLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("show_preview", true);
                context.startActivity(intent);
                finish();
            }
        });


        // Wraps the initial empty fileList; later listings reach the adapter through setItems.
        dirAdapter = new LabelSizeAdapter<>(this, fileList);
        addList.setAdapter(dirAdapter);
        addList.setOnItemClickListener(this);
        Intent intent = getIntent();
        // Fixed to "ESC", so only templates of that type open; every other type reaches the ESC
        // reminder toast below.
        printerType = "ESC";
        fileName = intent.getStringExtra("fileName");
        // A folder, or an entry whose name holds the str_qq or str_wechat label, replaces the list
        // with that path's contents. A file is opened in MainActivity with its path, type and
        // display name when its type matches printerType.
        localList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Template template = (Template) parent.getItemAtPosition(position);
                String path = template.getPath();
                String name = template.getName();
                System.out.println("path = " + path);
                File file = new File(path);
                if (file.isDirectory() || name.contains(getString(R.string.str_qq)) || name.contains(getString(R.string.str_wechat))) {
                    templates.clear();
                    loadPath(path);
                } else {
                    String type = null;
                    try {
                        // A read failure leaves type null, which never equals printerType, so the
                        // reminder toast is shown.
                        type = PrinterParameterUtils.readTypeFromFile(file.getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String parentName = file.getParentFile().getName();
                    System.out.println("parentName = " + parentName + "\tpath = " + path);
                    if (printerType.equals(type)) {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("fileName", file.getPath());
                        intent.putExtra("type", type);
                        intent.putExtra("from_modle", true);
                        //传显示名称
                        intent.putExtra("NAME", name);
                        startActivity(intent);
                    } else if (printerType.equals("ESC")) {
                        Toast.makeText(context, getString(R.string.str_esc_reminder), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, getString(R.string.str_tsc_reminder), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Only plain files get the menu from str_file_operation: item 0 deletes, item 1 shares.
        localList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                Template template = (Template) parent.getAdapter().getItem(position);
                String path = template.getPath();
                String name = template.getName();
                final File file = new File(path);
                if (!file.isDirectory() && !name.contains(getString(R.string.str_qq)) && !name.contains(getString(R.string.str_wechat))) {
                    new AlertDialog.Builder(TemplateActivity.this).setItems(getResources().getStringArray(R.array.str_file_operation), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    deleteTemplate(file, position);
                                    break;
                                case 1:
                                    TemplateActivity.shareFile(file);
                                    break;
                                default:
                                    break;
                            }

                        }
                    }).show();
                }
                // Returns true for folders too, so a long press on one does nothing and is not
                // followed by a tap.
                return true;
            }
        });
        // From API 23 the list loads only once the storage permission is held. Otherwise loading
        // waits for onRequestPermissionsResult (code 2) or onActivityResult (code 106, back from
        // the settings screen).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(DeviceInfo.checkAndRequestPermission(this,getString(R.string.str_write_storage),2,106,"android:write_external_storage", new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})){
                initTemplateList();
            }
        }else {
            initTemplateList();
        }
    }


    /**
     * Appends entries for dir's children to templates. Names under 4 characters, hidden dot
     * entries and .png previews are skipped; .plist files are added under their name without
     * extension. Folders are added only when printerType is null; with it set, as loadData does
     * before the first scan, a folder gets no entry.
     */
    public void scanDirectory(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            // listFiles gives null for an unreadable folder or a path that is not one.
            if (files == null) return;
            for (File file : files) {
                String fileName = file.getName();
                // The suffix check below takes the last 4 characters, so shorter names like "a.b"
                // are skipped first.
                if (fileName.length() < 4) {
                    continue;
                }
                if (fileName.length() > 1 && fileName.startsWith(".")) {
                    continue;
                }
                // "label.png" gives ".png" and is skipped: previews sit beside templates in
                // StoragePaths.APP_DIR, where deleteTemplate and the download code put them.
                String suffix = fileName.substring(fileName.length() - 4, fileName.length());
                if (".png".equals(suffix)) {
                    continue;
                }
                Template template = new Template();
                if (fileName.endsWith(".plist")) {
                    // "label.plist" is listed as "label" while the path keeps the full file name.
                    fileName = fileName.substring(0, fileName.length() - 6);
                    template.setName(fileName);
                    template.setPath(file.getPath());
                    templates.add(template);
                    templateAdapter.notifyDataSetChanged();
                } else {
                    if (file.isDirectory()) {
                        System.out.println("name = " + fileName);
                        if (printerType != null) {
                            String path = file.getPath();
                            if (path.contains(rootDir)) {
                                Log.d(tag, "path = " + path);
                                if (file.isDirectory()) {
                                    continue;
                                } else {
                                    template.setName(fileName);
                                    template.setPath(path);
                                    templates.add(template);
                                }

                            }
                        } else {
                            template.setName(fileName);
                            template.setPath(file.getPath());
                            templates.add(template);
                        }
                    }
                    // Called for every non-plist entry, whether or not one was added.
                    templateAdapter.notifyDataSetChanged();

                }

            }
        }
    }

    /**
     * templates is static, so without this the next instance would start with this one's entries.
     */
    @Override
    public void releaseResources() {
        templates.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen (106) returns without RESULT_OK; the permission is checked below.
        if (resultCode == RESULT_OK || requestCode == 106) {
            switch (requestCode) {
                case 104:
                case 106:
                    // Any storage permission still denied leaves the list empty and shows a toast;
                    // otherwise the list loads as on first start.
                    if(DeviceInfo.deniedPermissions(this,new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}).size()>0){
                        Toast.makeText(context, getString(R.string.str_no_storage_write_permission), Toast.LENGTH_SHORT).show();
                    }else {
                        initTemplateList();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Back finishes; common shows only its list; local clears and rescans the default folders; add
     * restarts the folder listing at the root and shows it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.common:
                commonImage.setVisibility(View.VISIBLE);
                localImage.setVisibility(View.INVISIBLE);
                addImage.setVisibility(View.INVISIBLE);
                addList.setVisibility(View.INVISIBLE);
                importList.setVisibility(View.INVISIBLE);
                commonList.setVisibility(View.VISIBLE);
                localList.setVisibility(View.INVISIBLE);
                refreshLayout.setRefreshing(false);
                break;
            case R.id.local:
                commonImage.setVisibility(View.INVISIBLE);
                localImage.setVisibility(View.VISIBLE);
                addImage.setVisibility(View.INVISIBLE);
                addList.setVisibility(View.INVISIBLE);
                commonList.setVisibility(View.INVISIBLE);
                importList.setVisibility(View.INVISIBLE);
                localList.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
                // Cleared first so the rescan does not add each template a second time.
                templates.clear();
                loadDefaultDirs();
                break;
            case R.id.add:
                // Posted to the view's queue, so the spinner is turned on after the click has been
                // handled.
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                    }
                });
                try {
                    // Empties the shown listing while the root is listed again.
                    fileList.clear();
                    dirAdapter.notifyDataSetChanged();
                    currentDir = new File("/");
                    loadDirectory(currentDir);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                commonImage.setVisibility(View.INVISIBLE);
                localImage.setVisibility(View.INVISIBLE);
                addImage.setVisibility(View.VISIBLE);
                addList.setVisibility(View.VISIBLE);
                importList.setVisibility(View.INVISIBLE);
                commonList.setVisibility(View.INVISIBLE);
                localList.setVisibility(View.INVISIBLE);
                break;
            default:
                break;

        }
    }

    /**
     * Ignores taps while a listing or download runs. An entry whose path holds ".plist" is
     * downloaded; "..", handled first, moves up; any other entry is treated as a subfolder of
     * currentDir.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without this, a second tap during a load would start another task and move currentDir a
        // second time.
        if (refreshLayout.isRefreshing()) {
            Toast.makeText(this, "正在加载……", Toast.LENGTH_SHORT).show();
            return;
        }
        refreshLayout.setRefreshing(true);
        // key_path is relative to currentDir: from "/" tapping "docs" gives "/docs".
        String path = fileList.get(position).get("key_path");
        String pngName = fileList.get(position).get("key_name");
        currentPath = path;
        Log.e(tag, "path = " + path);
        if (!path.contains(".plist")) {
            if (path.equals("..")) {
                // ".." at the root (shown after a failed listing) has no parent, so the root
                // stays and is listed again.
                if (currentDir.getParentFile() != null) {
                    currentDir = currentDir.getParentFile();
                }
                System.out.println("currentFile = " + currentDir.getPath());
                try {
                    loadDirectory(currentDir);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                currentDir = new File(currentDir, path);
                try {
                    loadDirectory(currentDir);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            //点击相应的下载文件
            if (!isInsideDir(getCacheDir(), new File(getCacheDir(), path))) {
                // Reached when path, resolved under the cache directory, lands outside it, as
                // "../x.plist" would; no download starts and the spinner stops.
                refreshLayout.setRefreshing(false);
                Toast.makeText(TemplateActivity.this, getString(R.string.str_download_template_fail), Toast.LENGTH_SHORT).show();
                return;
            }
            // The source is resolved against currentDir, while onDownloaded looks for the result
            // under the cache directory by path alone.
            File file = new File(currentDir,path);
            // The task keeps path so onDownloaded can find the file as getCacheDir() plus path.
            new DownloadTemplateTask(path).execute(file.getPath());
            //加载图片，保存本地
                Glide.with(this).load("http://templates.example/template_image/"+File.separator+pngName+".png").asBitmap().into(new SimpleTarget<Bitmap>() {

                // Called on the main thread once the preview is decoded; it stores the image as
                // pngName.png in StoragePaths.APP_DIR, where scanDirectory skips it and
                // deleteTemplate removes it.
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                    try {
                        File file = new File(StoragePaths.APP_DIR + File.separator + pngName +".png");
                        // Keeps the preview write inside StoragePaths.APP_DIR when pngName holds
                        // separators or "..".
                        if (!isInsideDir(new File(StoragePaths.APP_DIR), file)) {
                            return;
                        }
                        // on a first download the thumbnail may come before the template made the folder
                        file.getParentFile().mkdirs();
                        FileOutputStream outputStream = new FileOutputStream(file);
                        // PNG is lossless, so the quality value 100 has no effect on the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.flush();
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Compares canonical paths, which resolve "." , ".." and symbolic links, so "cache/../x" is
     * judged as the folder it really names. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator keeps sibling names out: with base "/data/cache", "/data/cache2/a"
            // does not start with "/data/cache/" and is rejected. The base folder itself is not
            // inside either.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Pulled by the swipe gesture; the root is passed as null, which loadDirectory lists as "/" as
     * well.
     */
    @Override
    public void onRefresh() {
        try {
            // Relists currentDir, the folder shown.
            if (!currentDir.getPath().equals("/")) {
                loadDirectory(currentDir);
            } else {
                loadDirectory(null);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 2 comes from the check in loadData. A refusal opens the settings dialog with code 106,
     * so the return from settings lands in onActivityResult, which checks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (!DeviceInfo.allGranted(grantResults)) {
                    DialogUtil.showPermissionDialog(this,getString(R.string.str_write_storage),106);

                } else {
                    initTemplateList();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Downloads one template entry in the background, then on the main thread reads its type,
     * parses it as ESC and saves it locally under the entry's name.
     */
    class DownloadTemplateTask extends AsyncTask<String, String, Boolean> {
        public String path;

        public DownloadTemplateTask(String path) {
            this.path = path;
        }

        /**
         * An IOException gives false, handled the same as a download that reports failure.
         */
        protected Boolean doDownload(String... params) {
            boolean downloaded = false;
            try {
                LogUtil.logError(tag, "params[0] = " + params[0]);
                downloaded = fileHelper.download(TemplateActivity.this, params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return downloaded;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return doDownload(params);
        }

        /**
         * The spinner stops on both the success and the failure path. A type that cannot be read
         * gives the parse-failure toast; a type other than ESC gives the type-error toast; an ESC
         * template is parsed and saved, with a toast for the result.
         */
        protected void onDownloaded(Boolean downloaded) {
            String type = null;
            if (downloaded) {
                refreshLayout.setRefreshing(false);
                File file = new File(getCacheDir(), path);
                try {
                    type = PrinterParameterUtils.readTypeFromFile(file.getPath());
                }catch (ParserConfigurationException | ParseException | IOException |  PropertyListFormatException | SAXException | IndexOutOfBoundsException pe){
                    pe.printStackTrace();
                }
                // readTypeFromFile failing leaves type null, which counts as empty here.
                if (!TextUtils.isEmpty(type)) {
                    // Same file the type was read from, as a plain path for the parser.
                    savedTemplatePath = getCacheDir() + File.separator + path;
                    try {
                        if ("ESC".equals(type)) {
                            // printerParameter is a field: a failed parse clears it below, so the
                            // previous template's value is not saved under this name.
                            printerParameter = PrinterParameterUtils.parseParameterFile(context, savedTemplatePath);
                        } else {
                            Toast.makeText(context, R.string.str_template_type_error, Toast.LENGTH_SHORT).show();
                        }
                        LogUtil.logDebug(tag, "mPrinterParameter=" + printerParameter);

                    } catch (Exception pe) {
                        pe.printStackTrace();
                        printerParameter = null;
                    }
                    try {
                        //解析网络模板，默认生成本地目录，保存
                        if ("ESC".equals(type)) {
                            // Saves only when parsing produced a value; a null parameter or a
                            // false result from the save both show the failure toast.
                            if (printerParameter!=null && PrinterParameterUtils.saveParameterToLocation(TemplateActivity.this, printerParameter, path, true)) {
                                ToastUtils.show(TemplateActivity.this, getString(R.string.str_save_success));
                            } else {
                                ToastUtils.show(TemplateActivity.this, getString(R.string.str_save_failure));
                            }
                        } else {
                            Toast.makeText(context, R.string.str_template_type_error, Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(TemplateActivity.this, getString(R.string.str_parsing_template_fail), Toast.LENGTH_SHORT).show();
                }
            } else {
                refreshLayout.setRefreshing(false);
                Toast.makeText(TemplateActivity.this, getString(R.string.str_download_template_fail), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Runs on the main thread, so onDownloaded may touch views and show toasts.
         */
        @Override
        protected void onPostExecute(Boolean downloaded) {
            onDownloaded(downloaded);
        }
    }

}
