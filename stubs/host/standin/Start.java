/*
 * The start (mvn -q -Pstart test): boots the app under Robolectric as Android would and prints
 * what the screen shows at the end. It plays the host's parts: the stand-in servers, FirebaseApp's
 * start (Robolectric runs no content providers), starting each activity that the previous one
 * asks for, and the main page's script, which calls the Android bridge once the page has loaded.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void boot() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            activity = controller.get();
            // As Android does: an activity that finishes in onCreate is destroyed, the others shown.
            if (activity.isFinishing()) {
                controller.destroy();
            } else {
                controller.start().postCreate(null).resume().visible();
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }

        WebView webView = activity.findViewById(jp.co.cyvatro.sbitoshinapp.R.id.web_view);
        ShadowWebView.LoadDataWithBaseURL page = null;
        Dialog dialog = null;
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end
                && (page == null || dialog == null); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (page == null && webView != null && (page = shadowOf(webView).getLastLoadDataWithBaseURL()) != null) {
                // The page's script: each Android.<method>([]) call it makes on load.
                Matcher call = Pattern.compile("Android\\.(\\w+)\\(\\[\\]\\)").matcher(page.data);
                while (call.find()) {
                    activity.getClass().getMethod(call.group(1), String[].class).invoke(activity, (Object) new String[0]);
                }
            }
            dialog = ShadowDialog.getLatestDialog();
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + activity.getClass().getName());
        if (page != null) {
            System.out.println("Page: " + page.baseUrl + " (" + page.data.length() + " characters)");
        }
        print(activity.getWindow().getDecorView());
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
