/*
 * Drives the settings screen: it wires each layout row to an action, hosts the ESC setting
 * fragment and shows the printer connection state on each resume. checkForUpdate fetches a JSON
 * array, keeps the first entry's version code, name, APK name and orientation in fields, and calls
 * showUpdateDialog, which offers an update only when the remote version code is higher.
 * startUpdate installs a matching local APK or hands the download to a worker thread that reports
 * back through messageHandler. installApk refuses any archive whose package name or signatures
 * differ from the running app. The permission callbacks reuse the stored fields to resume
 * startUpdate.
 */
package ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.BaseHttpRequestCallback;
import cn.finalteam.okhttpfinal.HttpRequest;

import com.epaste.printer.R;
import com.google.gson.Gson;

import java.io.File;
import java.util.Arrays;

import download.Downloader;
import db.SettingDao;
import log.LogUtil;
import model.Update;

import ui.dialog.DialogUtil;
import ui.fragment.EscSettingFragment;

import utils.App;
import utils.DeviceInfo;
import utils.FileUtils;
import utils.StoragePaths;

/**
 * Registers itself as a preference listener in loadData and unregisters in releaseResources, so
 * callbacks arrive only between those two calls.
 */
public class CustomActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
    private Button backButton;
    private LinearLayout printerLayout;
    private LinearLayout updateLayout;
    private LinearLayout restoreLayout;
    private LinearLayout shareLayout;
    private LinearLayout contactUsLayout;

    private LayoutInflater layoutInflater;
    private static final String TAG = CustomActivity.class.getSimpleName();
    private Fragment escSettingFragment;

    private App app;
    private TextView stateText;
    /**
     * These four fields are written only by checkForUpdate's success callback and read again by
     * the permission callbacks; before the first successful check they hold null and 0.
     */
    private String latestApkName;
    private String latestOrientation;
    private int latestVersionCode;
    private String latestVersionName;

    /**
     * Built during activity construction, so its callback runs on the creating thread's looper,
     * which lets installApk start an activity even though downloads run on worker threads that
     * receive this handler.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                //下载完成，msg.obj为安装包路径
                case 135:
                    // The message object is cast to String, so any other object type sent with
                    // this code would throw ClassCastException here.
                    installApk((String) msg.obj);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    private void showUpdateDialog(final int latestVersionCode, String latestVersionName,
                                  final String latestApkName, final String orientation) throws PackageManager.NameNotFoundException {
        int versionCode = getAppPackageInfo().versionCode;
        LogUtil.logDebug(TAG,"当前版本号"+versionCode);
        LogUtil.logDebug(TAG,"远程升级版本号"+latestVersionCode);
        // Only a strictly higher remote code opens the dialog: installed 12 with remote 13
        // prompts, while remote 12 or lower shows the already-newest toast.
        if (versionCode<latestVersionCode){
            // appContext is this activity (set in initView), which gives the dialog a window to
            // attach to.
            AlertDialog.Builder builder=new AlertDialog.Builder(appContext);
            builder.setTitle(getString(R.string.str_find_new_version));
            builder.setMessage(String.format(getString(R.string.str_is_update_the_new_version), latestVersionName));
            builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //启动开始下载任务
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                        // On Android 6.0 and later the update starts here only if
                        // checkAndRequestPermission returns true; otherwise it resumes in
                        // onRequestPermissionsResult (code 100) or onActivityResult (code 106),
                        // which read the stored latest* fields rather than these parameters.
                        if (DeviceInfo.checkAndRequestPermission(CustomActivity.this, getString(R.string.str_write_storage), 100, 106, "android:write_external_storage", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})){
                            startUpdate(latestApkName, latestVersionCode, orientation);
                        }
                    }else {
                        //6.0以下直接更新
                        startUpdate(latestApkName, latestVersionCode, orientation);
                    }

                }
            });
            // Cancel only dismisses the dialog; nothing is downloaded.
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }else{
            Toast.makeText(appContext,R.string.str_already_newest_version,Toast.LENGTH_SHORT).show();
        }
    }

    private void installApk(String apkPath) {
        // Every install path passes through this check, including archives already sitting on
        // storage, so a same-named file with another package name or signer is never opened.
        if (!isApkSignatureMatch(apkPath)) {
            Toast.makeText(appContext,getString(R.string.str_check_fail),Toast.LENGTH_SHORT).show();
            return;
        }
        //安装新版本
        Intent installIntent=new Intent(Intent.ACTION_VIEW,Uri.fromFile(new File(apkPath)));
        installIntent.setDataAndType(Uri.fromFile(new File(apkPath)),"application/vnd.android.package-archive");
        // NO_HISTORY keeps the installer screen out of the back stack once the user leaves it.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(installIntent);
    }

    private void startUpdate(final String apkName, int latestVersionCode, final String orientation){
        // Two candidate locations are tried: this path, relative to the process working directory,
        // and the Downloads folder under external storage.
        File file=new File(Environment.DIRECTORY_DOWNLOADS,apkName);
        File apkFile=new File(new File(Environment.getExternalStorageDirectory().getPath(),
                Environment.DIRECTORY_DOWNLOADS),apkName);
        // A file at the first location is installed without a version check; it still has to pass
        // the signature check in installApk.
        if (file.exists()){
            installApk(file.getPath());
        }else if (apkFile.exists()){
            // An existing file in Downloads is reused only when its versionCode equals the
            // announced one; any other file, or a missing one, triggers a fresh download.
            if (isApkVersionMatch(apkFile, latestVersionCode)) {
                installApk(apkFile.getPath());
            }else {
                //新开线程执行操作
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Downloader.downloadApk(appContext, messageHandler, apkName, orientation);
                    }
                }).start();
            }
        }else{
            //新开线程执行操作
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Downloader.downloadApk(appContext, messageHandler,apkName, orientation);
                }
            }).start();
        }
    }

    private boolean isApkSignatureMatch(String apkPath) {
        PackageManager packageManager=getPackageManager();
        // getPackageArchiveInfo returns null when the file cannot be parsed as an APK, which the
        // next check treats as a mismatch.
        PackageInfo apkInfo=packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (apkInfo == null || apkInfo.signatures == null || apkInfo.signatures.length == 0
                || !getPackageName().equals(apkInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo ownInfo=packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals requires the same number of signatures in the same order, comparing
            // each Signature with equals.
            return ownInfo.signatures != null && Arrays.equals(ownInfo.signatures, apkInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean isApkVersionMatch(File apkFile, int latestVersionCode) {
        // The result stays true only when the archive parses and its versionCode equals the
        // expected one: a file at 12 checked against 13 returns false, so startUpdate downloads
        // again.
        boolean result=true;
        String path=apkFile.getPath();
        PackageInfo apkInfo=this.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if(apkInfo != null){
            int versionCode=apkInfo.versionCode;
            if (latestVersionCode!=versionCode){
                result=false;
            }
        }else{
            result=false;//如果文件不是Apk文件时会返回null
        }
        return result;
    }

    private void restoreDefaults(){
        //确保根目录及裁切图目录存在
        FileUtils.createDirectory(StoragePaths.APP_DIR);
        // The app directory and its crop subdirectory are recreated first, so the restore also
        // restores the expected folder layout.
        FileUtils.createDirectory(StoragePaths.APP_DIR+File.separator+"crop");

        SharedPreferences sharedPreferences=getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        //清除SharedPreference
        boolean isCommit=editor.clear().commit();
        if (isCommit){
            SharedPreferences sharedPreferences1=appContext.getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE);
            SharedPreferences.Editor editor1=sharedPreferences1.edit();
            // After the clear, direction is written back as 0 so that key holds a value
            // immediately after a restore.
            editor1.putInt("direction",0).commit();
            Toast.makeText(app,getString(R.string.str_restore_success),Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(app,getString(R.string.str_restore_fail),Toast.LENGTH_SHORT).show();
        }
        // Runs whether or not the preference commit succeeded, since the ESC settings live in the
        // database rather than in preferences.
        ensureDefaultEscSettings();
    }

    private void ensureDefaultEscSettings() {
        boolean isEscSettingEmpty=true;
        String[] columns= {"width", "copy", "length", "standby", "length_mode", "orientation"};
        Cursor escSettingCursor = SettingDao.queryTable(this, "escSetting",
                columns);
        // On a freshly returned cursor, isAfterLast is true only when the query produced no rows,
        // so an existing row is never overwritten.
        isEscSettingEmpty=escSettingCursor.isAfterLast();
        if (isEscSettingEmpty){
            ContentValues contentValues=new ContentValues(1);
            // Defaults follow the order of the columns array: width 12, copy 1, length 100, and 0
            // for standby, length_mode and orientation.
            contentValues.put(columns[0], 12);
            contentValues.put(columns[1], 1);
            contentValues.put(columns[2], 100);
            contentValues.put(columns[3], 0);
            contentValues.put(columns[4], 0);
            contentValues.put(columns[5], 0);
            SettingDao.insertRow(this,"escSetting",contentValues);
        }
        // The cursor is closed on both branches, after the insert decision has been made.
        escSettingCursor.close();
    }

    private void checkForUpdate(){
        HttpRequest.get("http://ota.example/AppOTA/printer_app.json", new BaseHttpRequestCallback() {
            @Override
            public void onFailure(int errorCode, String msg) {
                super.onFailure(errorCode, msg);
                // A failed request only shows the check-failed toast; the stored latest* fields
                // keep their previous values.
                Toast.makeText(getApplicationContext(),getString(R.string.str_check_fail),Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onSuccess(Object t) {
                Gson gson=new Gson();
                // The body must be a JSON array of Update entries; only the first element is used.
                Update[] updates=gson.fromJson(t.toString(),Update[].class);
                Update update = updates[0];
                // verCode is read as a decimal string, and Integer.valueOf throws
                // NumberFormatException for anything else.
                latestVersionCode =Integer.valueOf(update.getVerCode());
                latestVersionName = update.getVerName();
                latestApkName = update.getApkname();
                // The orientation map is looked up with a localized string resource as its key, so
                // the value chosen depends on the device language; it is cast to String.
                latestOrientation = (String) update.getOrientation().get(getString(R.string.update_version_orientation));
                // A negative version code skips the dialog entirely, without showing any toast.
                if (latestVersionCode >=0){
                    try {
                        showUpdateDialog(latestVersionCode,latestVersionName,latestApkName,latestOrientation);
                    } catch (PackageManager.NameNotFoundException e) {
                        // If this package's own info cannot be found, the error is only printed
                        // and no dialog appears.
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    private PackageInfo getAppPackageInfo() throws PackageManager.NameNotFoundException {
        PackageManager packageManager=getPackageManager();
        return packageManager.getPackageInfo(this.getPackageName(),0);
    }

    @Override
    public void initView() {
        //设置上下文对象
        appContext=this;
        //设置主页面
        setContentView(R.layout.activity_mine);

        app= (App) getApplication();

        layoutInflater = LayoutInflater.from(appContext);
        //获取打印页面组件
        printerLayout= (LinearLayout) findViewById(R.id.printer);
        backButton= (Button) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to MainActivity with the from_setting extra and finishes this screen,
                // matching onBackPressed.
                Intent intent=new Intent(appContext,MainActivity.class);
                intent.putExtra("from_setting",true);
                appContext.startActivity(intent);
                finish();
            }
        });

        restoreLayout= (LinearLayout) findViewById(R.id.restore);
        restoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(CustomActivity.this)
                        .setTitle(getString(R.string.str_careful))
                        .setIcon(R.drawable.ic_info_black_24dp)
                        .setMessage(getString(R.string.str_careful_message))
                        .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton(getString(R.string.str_continue), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The restore runs only after the user confirms the warning
                                // dialog.
                                restoreDefaults();
                            }
                        })
                        .show();
            }
        });

        updateLayout= (LinearLayout) findViewById(R.id.update);
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(appContext,R.string.str_checing_for_update,Toast.LENGTH_SHORT).show();
                // The toast appears immediately; the result arrives later in the HTTP callback.
                checkForUpdate();
            }
        });

        shareLayout= (LinearLayout) findViewById(R.id.share);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(CustomActivity.this,ShapeAppActivity.class);
                startActivity(intent);
            }
        });

        contactUsLayout= (LinearLayout) findViewById(R.id.contact_us);
        contactUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(appContext,CompanyWebActivity.class);
                startActivity(intent);
            }
        });

        escSettingFragment= EscSettingFragment.newInstance();
        SharedPreferences sharedPreferences=getSharedPreferences("gprinter_sharedprf", MODE_PRIVATE);
        sharedPreferences.getInt("algorithm",0);

        FragmentTransaction transaction=getFragmentManager().beginTransaction();
        // replace drops any fragment already in the container; commit schedules the transaction
        // rather than running it synchronously.
        transaction.replace(R.id.fl_mode_container,escSettingFragment);
        transaction.commit();
    }

    @Override
    public void loadData() {
        SharedPreferences sharedPreferences=getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE);
        // Paired with the unregister call in releaseResources, which uses the same preferences
        // file name.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        //点击进入打印机配对设置
        printerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent blIntent = new Intent(appContext, PrinterConActivity.class);
                appContext.startActivity(blIntent);
            }
        });


    }

    @Override
    public void releaseResources() {
        SharedPreferences sharedPreferences=getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 106 is the one passed to DialogUtil.showPermissionDialog below; on return the
        // permission is checked again rather than trusting resultCode.
        if (requestCode==106){
            java.util.List<String> deniedPermissions= DeviceInfo.deniedPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            if (deniedPermissions.size()>0){
                Toast.makeText(appContext,getString(R.string.str_no_storage_write_permission),Toast.LENGTH_SHORT).show();
            }else{
                // Resumes the update with the fields saved by checkForUpdate.
                startUpdate(latestApkName,latestVersionCode,latestOrientation);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent=new Intent(appContext,MainActivity.class);
        intent.putExtra("from_setting",true);
        appContext.startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 matches the request started from the update dialog; a denial leads to the
        // dialog that returns with code 106.
        if (requestCode==100){
            //说明请求失败
            if (!DeviceInfo.allGranted(grantResults)) {
                DialogUtil.showPermissionDialog(this,getString(R.string.str_write_storage),106);
            }else{
                startUpdate(latestApkName,latestVersionCode,latestOrientation);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view is looked up and the text refreshed on every resume, so returning from
        // PrinterConActivity shows the current state.
        stateText = (TextView) findViewById(R.id.tv_state);
        // Only a connectState of 2 shows the connected text; every other value shows not
        // connected.
        if (app.connectState == 2) {
            stateText.setText(getResources().getString(R.string.connected));
        } else {
            stateText.setText(getResources().getString(R.string.not_con));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // clear() reports a null key (Android 11+)
        switch (String.valueOf(key)){
            case "connect_type_position":
                SharedPreferences preferences=getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE);
                preferences.getInt("connect_type_position",1);
                break;
            case "algorithm":
                SharedPreferences preferences2=getSharedPreferences("gprinter_sharedprf",MODE_PRIVATE);
                preferences2.getInt("algorithm",0);
                break;
            default:
                break;
        }
    }
}
