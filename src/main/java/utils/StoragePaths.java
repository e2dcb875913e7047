// The app's folder on external storage, and the status queries sent to the printer.
package utils;

import android.os.Environment;

import java.io.File;

public class StoragePaths {
    /**
     * Templates, their preview images, history/, crop/ and the crash log live here.
     */
    public static final String APP_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "epaste";

    /**
     * DLE EOT 1, printer status: sent between copies, its reply starts the next copy.
     */
    public static final byte[] QUERY_STATUS = {0x10, 0x04, 0x01};
    /**
     * DLE EOT 4, paper sensor status: bit 3 is set when the paper runs low.
     */
    public static final byte[] QUERY_PAPER_STATUS = {0x10, 0x04, 0x04};
    /**
     * DLE EOT 2, offline cause status: bit 6 is set when an error occurred.
     */
    public static final byte[] QUERY_ERROR_STATUS = {0x10, 0x04, 0x02};
}
