/*
 * Drives SelectActivity, which receives servers as "label,url" strings in the
 * key_for_html_url_array extra and fills the server, main-site and Eversafe spinners. On OK it
 * starts MainActivity with the chosen URL and main site, sets the application's isEversafeOn and
 * saves the choice as JSON under "environment" in the EnvironmentConfig preferences. The second
 * test writes those preferences first to check that the saved choice is restored and that picking
 * Product clears the main sites.
 */
package jp.co.cyvatro.sbitoshinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

/** The environment screen. */
public class SelectActivityTest extends AppTestCase {

    private static SelectActivity start(String... servers) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SelectActivity.class)
                .putStringArrayListExtra("key_for_html_url_array", new ArrayList<>(Arrays.asList(servers)));
        return Robolectric.buildActivity(SelectActivity.class, intent).setup().get();
    }

    /**
     * Reads every adapter entry through toString, so a spinner's contents compare as a plain list
     * of strings.
     */
    private static ArrayList<String> items(Spinner spinner) {
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i).toString());
        }
        return items;
    }

    @Test
    public void okOpensMainActivityWithTheChosenServer() {
        SelectActivity activity = start("Product,https://contents.example/app",
                "Develop,https://contents.example/develop");
        Spinner server = activity.findViewById(R.id.spinner_Server);
        assertEquals(Arrays.asList("Product", "Develop"), items(server));
        assertEquals(Arrays.asList("ON", "OFF"), items(activity.findViewById(R.id.spinner_Eversafe)));

        // Selects Develop, then idles so the selection listener runs before OK is clicked.
        server.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_OK).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://contents.example/develop", next.getStringExtra("key_for_html_url"));
        // With Develop chosen and no main site picked, site01 is the main site sent on to
        // MainActivity.
        assertEquals("site01", next.getStringExtra("key_for_main_site"));
        assertTrue(activity.isFinishing());
        // The Eversafe spinner left at ON turns the flag on and is saved as eversafeStatus 0; the
        // second test shows that a saved 1 restores OFF.
        assertTrue(SbiToshinApplication.getInstance().isEversafeOn);
        assertEquals("{\"server\":\"Develop\",\"mainSit\":\"site01\",\"eversafeStatus\":0}",
                activity.getSharedPreferences("EnvironmentConfig", Context.MODE_PRIVATE).getString("environment", null));
    }

    @Test
    public void savedChoiceIsRestoredAndTheProductServerEmptiesTheMainSites() {
        // commit writes at once, so the activity already finds the saved choice when it is created
        // in start.
        ApplicationProvider.getApplicationContext().getSharedPreferences("EnvironmentConfig", Context.MODE_PRIVATE).edit()
                .putString("environment", "{\"server\":\"Develop\",\"mainSit\":\"site02\",\"eversafeStatus\":1}").commit();
        SelectActivity activity = start("Product,https://contents.example/app",
                "Develop,https://contents.example/develop");
        Spinner server = activity.findViewById(R.id.spinner_Server);
        Spinner mainSite = activity.findViewById(R.id.spinner_MainSite);
        assertEquals("Develop", server.getSelectedItem());
        assertEquals("site02", mainSite.getSelectedItem());
        assertEquals("OFF", ((Spinner) activity.findViewById(R.id.spinner_Eversafe)).getSelectedItem());

        // Switching to Product must empty and disable the main-site spinner and hide its icon once
        // the listener has run.
        server.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mainSite.getAdapter().getCount());
        assertFalse(mainSite.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_MainSite).getVisibility());

        activity.findViewById(R.id.btn_OK).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://contents.example/app", next.getStringExtra("key_for_html_url"));
        // Product sends no main site at all, so the extra is absent rather than empty.
        assertNull(next.getStringExtra("key_for_main_site"));
        // The restored OFF, from eversafeStatus 1, leaves the application's Eversafe flag false.
        assertFalse(SbiToshinApplication.getInstance().isEversafeOn);
    }
}
