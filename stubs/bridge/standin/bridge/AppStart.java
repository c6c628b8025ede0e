package standin.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v14.PlatformAlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

/**
 * Starts the app on this machine against the bridge stand-in, doing only the host's part: a
 * connected Wi-Fi network, the launcher intent, running the android-job jobs the app schedules,
 * passing time on the main looper and following the activities the app starts. Prints the
 * activity that ends up showing and its visible texts.
 * Run: mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static final long STEP_MS = 100;
    /** Stop once no new activity has started for this long (a search pass takes over 10 s). */
    private static final long SETTLE_MS = 20000;
    private static final long MAX_MS = 120000;

    @Test
    public void start() throws Exception {
        System.setProperty("huesdk.nupnp.url", "http://127.0.0.1/");
        System.setProperty("huesdk.ssdp.address", "127.0.0.1");
        System.setProperty("huesdk.ssdp.port", "1900");
        BridgeStandIn bridge = new BridgeStandIn("127.0.0.1").start();
        try {
            Application application = RuntimeEnvironment.getApplication();
            connectWifi(application);

            Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            ActivityController<? extends Activity> current = launch(launch);
            System.out.println("AppStart: launched " + current.get().getClass().getName());

            long started = System.currentTimeMillis();
            long lastChange = started;
            while (System.currentTimeMillis() - lastChange < SETTLE_MS && System.currentTimeMillis() - started < MAX_MS) {
                step();
                ActivityController<? extends Activity> next = followStartedActivity(application, current);
                if (next != current) {
                    current = next;
                    System.out.println("AppStart: started " + current.get().getClass().getName());
                    lastChange = System.currentTimeMillis();
                }
            }

            Activity showing = current.get();
            System.out.println("AppStart: showing " + showing.getClass().getName()
                    + (showing.isFinishing() ? " (finishing)" : ""));
            printTexts(showing.getWindow().getDecorView());
        } finally {
            bridge.stop();
        }
    }

    /** One host step: the due jobs, STEP_MS of main-looper time, and as much real time for background threads. */
    public static void step() throws InterruptedException {
        runPendingJobs();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        Thread.sleep(STEP_MS);
    }

    /** Brings the activity the app started last to the front, as the system would; else returns current. */
    public static ActivityController<? extends Activity> followStartedActivity(Application application,
            ActivityController<? extends Activity> current) throws ClassNotFoundException {
        Intent next = shadowOf(application).getNextStartedActivity();
        if (next == null) {
            return current;
        }
        current.pause();
        ActivityController<? extends Activity> started = launch(next);
        current.stop();
        if (current.get().isFinishing()) {
            current.destroy();
        }
        return started;
    }

    /** A connected Wi-Fi network with a name, as a device on the bridge's network has. */
    public static void connectWifi(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("standin");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the one-off android-job requests that are due, as the platform's job service would. */
    public static void runPendingJobs() {
        for (JobRequest request : JobManager.instance().getAllJobRequests()) {
            if (request.isPeriodic()) {
                continue;
            }
            PlatformAlarmService service = Robolectric.buildService(PlatformAlarmService.class).create().get();
            JobProxy.Common common = new JobProxy.Common(service, new JobCat("AppStart"), request.getJobId());
            JobRequest pending = common.getPendingRequest(true, true);
            if (pending != null) {
                common.executeJobRequest(pending, null);
            }
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("AppStart:   \"" + text + "\"");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
