/*
 * Android service that, once created, becomes the process-wide handler for uncaught exceptions and
 * appends each crash to a text file under StoragePaths.APP_DIR. onCreate stamps the start time and
 * makes sure the directory exists. It also initialises CrashHandler before installing this service
 * as the default handler. On a crash, uncaughtException hands off to saveException, which writes a
 * device-info block and then the stack trace on a new thread, then ends the process.
 */
package service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.finalteam.toolsfinal.CrashHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import utils.DeviceInfo;
import utils.StoragePaths;

/**
 * 类描述：服务，用于捕获程序异常并保存到文件
 *
 */

public class ExceptionCollectService extends Service implements Thread.UncaughtExceptionHandler {

    //系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Formatted once in initCrashHandler, so every entry written during this service's life
     * carries the service's start time, not the crash time.
     */
    private String timeStamp;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initCrashHandler();
    }

    /**
     * 初始化异常捕获器
     */
    private void initCrashHandler() {
        //将当前时间作为标识存入file
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        timeStamp = sdf.format(date);
        //保存路径
        File file = new File(StoragePaths.APP_DIR);
        // mkdir creates only the last path element, so this succeeds only when the parent
        // directory already exists.
        if (!file.exists()) {
            file.mkdir();
        }
        //自定义异常捕获类
        CrashHandler.getInstance().init(this);
        // The previous default handler is kept in this field before being replaced.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // From here on, any thread without its own handler reports uncaught exceptions to this
        // service.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(ExceptionCollectService.class.getSimpleName(),"-uncaughtException()-");
        saveException(ex);
    }

    private void writeDeviceInfo(BufferedWriter writer) throws IOException {
        writer.write("\n\n\n\n");
        // The header line carries the service start time, which separates appended crash entries
        // in the file.
        writer.write("===========================================" + timeStamp + "===========================================");

        writer.write("\n");
        writer.write("手机品牌：" + DeviceInfo.getBrand() + "\n");
        writer.write("手机型号：" + DeviceInfo.getModel() + "\n");
        writer.write("系统版本：" + DeviceInfo.getSystemVersion() + "\n");
        writer.write("APP版本号：" + DeviceInfo.getAppVersionCode(this) + "\n");
        writer.write("APP版本名：" + DeviceInfo.getAppVersionName(this) + "\n");
        writer.flush();
    }

    /**
     * The lock only covers starting the thread; the file write itself runs on the new thread, so
     * uncaughtException returns at once.
     */
    private synchronized void saveException(final Throwable exception) {
        new Thread() {
            @Override
            public void run() {
                // With a null exception nothing is written and the process is not ended.
                if (exception != null) {
                    try {
                        File file = new File(StoragePaths.APP_DIR + File.separator + "ExceptionFile.txt");
                        try {
                            if (!file.exists()) {
                                // If createNewFile fails, the trace is printed and the stream
                                // opened below throws, which the outer catch logs.
                                file.createNewFile();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Opened in append mode, so crash entries pile up in one file across runs.
                        FileOutputStream fos = new FileOutputStream(file, true);
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
                        // 写入系统信息
                        writeDeviceInfo(writer);
                        writeException(exception, writer);
                        writer.flush();
                        writer.close();
                        exception.printStackTrace();
                    } catch (IOException e) {
                        Log.e(ExceptionCollectService.class.getSimpleName(), "收集异常时错误", e);
                    }

                            /*处理完后结束进程*/
                    android.os.Process.killProcess(android.os.Process.myPid());
                    // Reached whether the write succeeded or failed, so the process ends after
                    // every non-null crash.
                    System.exit(0);
                }
            }
        }.start();
    }

    private void writeException(Throwable ex, BufferedWriter writer) throws IOException {
        System.out.println("异常信息");
        writer.write("--------------------------------------异常信息--------------------------------------\n");
        // The PrintWriter wraps the same BufferedWriter, so the trace lands between the section
        // header and the message.
        ex.printStackTrace(new PrintWriter(writer));
        if (ex.getMessage() != null) {
            writer.write(ex.getMessage());
        }
        writer.write("\n\n\n");
        writer.flush();
    }
}
