package jp.co.cyvatro.sbitoshinapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.FirebaseApp;
import com.renlazo.push.BitsPush;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.cyvatro.sbitoshinapp.fido.data.FidoAuthTerminal;
import jp.co.cyvatro.sbitoshinapp.fido.data.FidoConst;
import jp.co.cyvatro.sbitoshinapp.fido.service.DynamicLinkService;
import jp.co.cyvatro.sbitoshinapp.service.EversafeService;
import kr.co.zalvevik.eversafe.EversafeHelper;
import kr.co.zalvevik.eversafe.antivirus.AntivirusManager;
import kr.co.zalvevik.eversafe.antivirus.EversafeAlertDlg;
import standin.ShadowEversafe;
import standin.StubServer;

/**
 * Base of the Robolectric tests: the host's parts run, and the singletons that the app keeps
 * for its process are dropped after each test, since Robolectric gives each test a new Application
 * in the same class loader.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The host's parts: the stand-in servers, and FirebaseApp, which Android starts from a provider. */
    @Before
    public void startHost() throws Exception {
        StubServer.start();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(ApplicationProvider.getApplicationContext());
    }

    @After
    public void dropSingletons() throws Exception {
        // The security SDK's queued work ends first: run later, its engine's refusal would make
        // the next test's helper from a thread without a looper, and so without a context.
        Object context = field(EversafeHelper.class, "eversafeContext").get(null);
        if (context != null) {
            ExecutorService executor = (ExecutorService) field(context.getClass(), "executor").get(context);
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.SECONDS);
        }
        StubServer.setMaintenance(false);
        ShadowEversafe.moduleLoads = true;
        FidoConst.fidoAuthTerminal = FidoAuthTerminal.NONE;
        setStatic(SbiToshinApplication.class, "_instance", null);
        setStatic(EversafeService.class, "instance", null);
        setStatic(DynamicLinkService.class, "instance", null);
        setStatic(EversafeHelper.class, "instance", null);
        setStatic(EversafeHelper.class, "eversafeContext", null);
        setStatic(EversafeHelper.class, "SecureStorageInfo", null);
        setStatic(AntivirusManager.class, "antivirusManager", null);
        setStatic(EversafeAlertDlg.class, "eversafeAlertDlg", null);
        setStatic(BitsPush.class, "application", null);
    }

    protected static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        field(type, name).set(null, value);
    }

    /** Runs the main looper until the condition holds, while background threads do their part. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of an AlertDialog. */
    public static String message(Dialog dialog) {
        TextView view = dialog.findViewById(android.R.id.message);
        return view == null ? null : view.getText().toString();
    }

    /** MainActivity's intent with the extras that LauncherActivity and SelectActivity give. */
    public static Intent mainIntent(String contentsUrl, String mainSite) {
        return new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class)
                .putExtra("key_for_html_url", contentsUrl)
                .putExtra("key_for_main_site", mainSite)
                .putExtra("key_for_build_type", "PRODUCT");
    }
}
