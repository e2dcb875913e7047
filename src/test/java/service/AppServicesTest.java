package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import receiver.ConnectivityReceiver;
import utils.App;
import utils.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    /** killProcess as on a device: the calling thread never goes on (to the System.exit after it). */
    @Implements(Process.class)
    public static class EndingProcess extends ShadowProcess {
        static final CountDownLatch killed = new CountDownLatch(1);

        @Implementation
        protected static void killProcess(int pid) {
            ShadowProcess.killProcess(pid);
            killed.countDown();
            while (true) {
                LockSupport.park();
            }
        }
    }

    /** The Intent App's start gave startService for this service. */
    private static Intent startedService(Class<? extends Service> service) {
        App app = (App) RuntimeEnvironment.getApplication();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError(service.getName() + " was not started");
    }

    @Test
    @Config(shadows = EndingProcess.class)
    public void uncaughtExceptionIsAppendedToTheCrashLog() throws Exception {
        Thread.UncaughtExceptionHandler hostHandler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            crashIsLogged();
        } finally {
            // Later tests in this JVM must not end it on a stray exception.
            Thread.setDefaultUncaughtExceptionHandler(hostHandler);
        }
    }

    private void crashIsLogged() throws Exception {
        Robolectric.buildService(ExceptionCollectService.class, startedService(ExceptionCollectService.class)).create().startCommand(0, 1);
        File log = new File(StoragePaths.APP_DIR, "ExceptionFile.txt");
        // APP_DIR is fixed when the class loads: an earlier test's storage folder may be gone by now.
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "earlier crash\n".getBytes(StandardCharsets.UTF_8));

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("printing"),
                new IllegalStateException("label buffer overflow"));
        assertTrue(EndingProcess.killed.await(10, TimeUnit.SECONDS));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("earlier crash\n"));
        for (String part : new String[]{Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, "APP版本号：1", "APP版本名：1.0",
                "java.lang.IllegalStateException: label buffer overflow", "at service.AppServicesTest"}) {
            assertTrue(part, text.contains(part));
        }
    }

    @Test
    public void networkServiceRegistersOneConnectivityReceiver() {
        Intent intent = startedService(NetworkService.class);
        ServiceController<NetworkService> first = Robolectric.buildService(NetworkService.class, intent).create().startCommand(0, 1);
        first.startCommand(0, 2);
        Robolectric.buildService(NetworkService.class, intent).create().startCommand(0, 1);
        assertEquals(1, connectivityReceivers());
        first.destroy();
        assertEquals(0, connectivityReceivers());
    }

    private static int connectivityReceivers() {
        int count = 0;
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
            if (receiver instanceof ConnectivityReceiver) {
                count++;
            }
        }
        return count;
    }
}
