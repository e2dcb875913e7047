// TextWatcher for a number field: when the typed number goes above the maximum it hands back the text before the change.
package ui.watcher;

import android.text.Editable;
import android.text.TextWatcher;

import java.math.BigInteger;

public class LengthLimitWatcher implements TextWatcher {
    private final long max;
    private String previous = "";
    private OnLimitListener listener;

    public interface OnLimitListener {
        // previous: the text to put back
        void onLimit(String previous);
    }

    public LengthLimitWatcher(long max) {
        this.max = max;
    }

    public LengthLimitWatcher setOnLimitListener(OnLimitListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        previous = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        BigInteger value;
        try {
            value = new BigInteger(s.toString());
        } catch (NumberFormatException e) {
            // empty or not a number: nothing to limit
            return;
        }
        if (value.compareTo(BigInteger.valueOf(max)) > 0) {
            listener.onLimit(previous);
        }
    }
}
