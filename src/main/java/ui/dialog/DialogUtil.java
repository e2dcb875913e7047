// Shared dialogs: a general builder, the permission-settings prompt, a view dialog and a single-choice list.
package ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.epaste.printer.R;

public class DialogUtil {

    public interface OptionListener {
        void onOptionChosen(int selectedIndex, CharSequence[] items, int requestCode);
    }

    // Builds (does not show) a dialog; empty texts and null listeners leave that part out.
    public static Dialog createDialog(Context context, String title, String message, String positiveText,
                                      String negativeText, View view, DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnClickListener negativeListener,
                                      DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);
        builder.setView(view);
        builder.setOnDismissListener(dismissListener);
        return builder.create();
    }

    // Tells the user the permission is missing and offers the app's settings page; the return
    // from settings arrives in the activity's onActivityResult under requestCode.
    public static void showPermissionDialog(final Activity activity, String permissionName, final int requestCode) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.str_permission_rationale, permissionName))
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static void showDialog(Context context, View view, String title, String positiveText,
                                  DialogInterface.OnClickListener positiveListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(positiveText, positiveListener)
                .show();
    }

    // A list of items; tapping one hands its index to the listener with the request code.
    public static void showOptionDialog(Context context, final int requestCode, final CharSequence[] items,
                                        String title, String cancelText, final OptionListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onOptionChosen(which, items, requestCode);
                    }
                })
                .setNegativeButton(cancelText, null)
                .show();
    }
}
