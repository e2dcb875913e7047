/*
 * Writes error and debug messages to Logcat under one fixed tag, putting the given class name in
 * brackets in front of each message.
 */
package log;

import android.util.Log;

//日志工具类
public class LogUtil {

    /**
     * 输出异常错误信息
     */
    public static void logError(String className, String info) {
        Log.e("ePaste", "[" + className + "] " + info);
    }

    /**
     * 输出调试信息
     */
    public static void logDebug(String className, String info) {
        Log.d("ePaste", "[" + className + "] " + info);
    }
}
