/*
 * Checks where the app's entry activities forward on start. LauncherActivity opens MainActivity
 * with the contents URL and PRODUCT build type extras, and UrlSchemeActivity hands over to
 * LauncherActivity; every entry path asserts that its activity finishes. The push settings and
 * notification channel that the application's start sets up are checked too.
 */
package jp.co.cyvatro.sbitoshinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.renlazo.push.BitsPush;
import com.renlazo.push.BitsPushApplication;
import com.renlazo.push.setting.BuildFlavor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app's start, from the launcher and from its URL scheme. */
public class LaunchTest extends AppTestCase {

    private static Intent launcherIntent() {
        Application app = ApplicationProvider.getApplicationContext();
        // The intent is resolved from the manifest, so the launcher filter itself is tested rather
        // than a hand-built component.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void productStartSetsUpPushAndOpensTheFirstServer() {
        Application app = ApplicationProvider.getApplicationContext();
        // The application has already started before the test body, so these asserts read what its
        // start set up: PROD, logging off and the default_channel notification channel.
        BitsPushApplication push = BitsPush.INSTANCE.getBitsApplication(app);
        assertEquals(BuildFlavor.PROD, push.getEnvironment());
        assertFalse(push.isLoggingEnabled());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("default_channel"));

        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, launcherIntent()).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://contents.example/app", next.getStringExtra("key_for_html_url"));
        assertEquals("PRODUCT", next.getStringExtra("key_for_build_type"));
        // No main site extra is passed on a plain launcher start.
        assertNull(next.getStringExtra("key_for_main_site"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherStartOnTopOfATaskOnlyFinishes() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, launcherIntent());
        // The shadow has to be set before setup, because the launcher's check runs during
        // creation; not being the task root makes it finish without starting anything.
        shadowOf(controller.get()).setIsTaskRoot(false);
        LauncherActivity activity = controller.setup().get();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void urlSchemeStartForwardsToTheLauncher() {
        // A VIEW intent with the app's scheme is what a browser link to the app delivers.
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("sbitoshinapp://open"));
        UrlSchemeActivity activity = Robolectric.buildActivity(UrlSchemeActivity.class, link).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
