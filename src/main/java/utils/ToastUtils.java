// Short toasts, and the printer command types a template prints with.
package utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public enum PrinterType {
        ESC, TSC
    }

    public static void show(Context context, String message) {
        showWithDuration(context, message, Toast.LENGTH_SHORT);
    }

    public static void showWithDuration(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
