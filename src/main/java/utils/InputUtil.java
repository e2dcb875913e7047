// Input limits for text fields.
package utils;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

public class InputUtil {

    /**
     * Lets the field hold at most max characters, on top of its own filters, and marks it with
     * "min-max" while it holds fewer than min.
     */
    public static void setLengthLimit(Context context, final EditText editText, final int min, final int max) {
        InputFilter[] filters = editText.getFilters();
        InputFilter[] limited = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, limited, 0, filters.length);
        limited[filters.length] = new InputFilter.LengthFilter(max);
        editText.setFilters(limited);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                editText.setError(s.length() < min ? min + "-" + max : null);
            }
        });
    }
}
