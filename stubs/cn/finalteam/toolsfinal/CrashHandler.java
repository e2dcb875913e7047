// Stand-in for cn.finalteam.toolsfinal.CrashHandler (no registry serves it): only the members the app calls.
// ExceptionCollectService sets its own default uncaught-exception handler right after init, so init does nothing.
package cn.finalteam.toolsfinal;

import android.content.Context;

public class CrashHandler {

    private static final CrashHandler instance = new CrashHandler();

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
    }
}
