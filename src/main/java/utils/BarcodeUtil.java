// Barcode number helpers (check digits, ITF padding, pattern checks) and template file name checks.
package utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.regex.Pattern;

public class BarcodeUtil {
    private static final Pattern ILLEGAL_FILE_NAME = Pattern.compile("[\\\\/:*?\"<>|]");

    /**
     * Keeps the first 12 digits and appends the EAN-13 check digit, so a complete code comes back
     * unchanged and a wrong check digit is replaced. Fewer than 12 digits come back as given, for
     * the caller's pattern check to refuse. UPC-A goes through here with a leading "0".
     */
    public static String appendEan13CheckDigit(String code) {
        if (!leadingDigits(code, 12)) {
            return code;
        }
        String data = code.substring(0, 12);
        return data + checkDigit(data);
    }

    /**
     * Takes "00000" + the EAN-8 digits, as every caller passes them (the five zeros line the
     * digits up with the EAN-13 weights), and returns the 7 leading EAN-8 digits plus their check
     * digit. Fewer digits come back as given, for the caller's pattern check to refuse.
     */
    public static String appendEan8CheckDigit(String paddedCode) {
        if (!leadingDigits(paddedCode, 12)) {
            return paddedCode;
        }
        String data = paddedCode.substring(5, 12);
        return data + checkDigit(data);
    }

    // Weights 3 and 1 from the last data digit leftwards, as EAN-13, EAN-8 and UPC-A share.
    private static int checkDigit(String data) {
        int sum = 0;
        for (int i = 0; i < data.length(); i++) {
            int weight = (data.length() - i) % 2 == 1 ? 3 : 1;
            sum += (data.charAt(i) - '0') * weight;
        }
        return (10 - sum % 10) % 10;
    }

    private static boolean leadingDigits(String code, int count) {
        if (code == null || code.length() < count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (code.charAt(i) < '0' || code.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * ITF encodes digits in pairs: an odd count gets a leading 0.
     */
    public static String formatItf(String code) {
        return code.length() % 2 == 1 ? "0" + code : code;
    }

    /**
     * An empty pattern sets no rule (ITF, CODE39, CODE128...), so anything matches.
     */
    public static boolean matches(String content, String regex) {
        return TextUtils.isEmpty(regex) || Pattern.matches(regex, content);
    }

    /**
     * True, after telling the user, when the name holds a character no file name may hold.
     */
    public static boolean isIllegalFileName(Context context, String fileName) {
        if (ILLEGAL_FILE_NAME.matcher(fileName).find()) {
            Toast.makeText(context, "\\ / : * ? \" < > |", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }
}
