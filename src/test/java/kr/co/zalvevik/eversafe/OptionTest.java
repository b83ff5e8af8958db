/*
 * Drives the security SDK's option() entry point under Robolectric and checks its effects: the
 * antivirus manager's virus, white and threat collections, the dashboard activity it opens, the
 * loss and OS-threat alert screens, and the threat list built from scan bits. Each test starts the
 * SDK in startSdk, then sends JSON commands that option() builds from a method, a collection name
 * and an entry name. held() reads the collections back through a handler passed to option().
 * pages() and page() read the dashboard's current list and its title from the activity's view
 * tree.
 */
package kr.co.zalvevik.eversafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.co.cyvatro.sbitoshinapp.AppTestCase;
import jp.co.cyvatro.sbitoshinapp.R;
import kr.co.zalvevik.eversafe.antivirus.AntivirusManager;
import kr.co.zalvevik.eversafe.antivirus.EversafeDashboardActivity;

/** option() runs the antivirus collections, the dashboard and the alert screens. */
public class OptionTest extends AppTestCase {

    /**
     * Application context shared by every test, for resource strings and for reading which
     * activities were started.
     */
    static final Application APP = ApplicationProvider.getApplicationContext();

    /** The engine's start creates the antivirus manager and the alert screen, as in the app. */
    @Before
    public void startSdk() throws Exception {
        EversafeHelper helper = EversafeHelper.getInstance();
        helper.setSubscriber(new EversafeHelperTest.Recorder());
        // The URL and id come from the app's resources; the server refuses the registration, so
        // the start ends in the Error status.
        helper.initialize(APP.getString(R.string.eversafe_url), APP.getString(R.string.eversafe_id), null);
        // Blocks until the manager exists and the status is Error, so no test sends options to a
        // half-started SDK.
        idleUntil(() -> AntivirusManager.getInstance() != null && helper.getStatus() == EversafeHelper.EversafeStatus.Error);
    }

    /**
     * The extra arguments are key/value pairs; an odd count throws on more[i + 1]. For example,
     * ("uninstall", "virus", "/sdcard/b.apk", "type", 1) sends
     * {"method":"uninstall","collection_name":"virus","name":"/sdcard/b.apk","type":1}.
     */
    static void option(String method, String collection, String name, Object... more) throws Exception {
        JSONObject json = new JSONObject().put("method", method).put("collection_name", collection).put("name", name);
        for (int i = 0; i < more.length; i += 2) {
            json.put((String) more[i], more[i + 1]);
        }
        EversafeHelper.getInstance().option(json.toString());
    }

    /** What the manager holds, as a handler attached through option() receives it. */
    static Map<String, TreeSet<String>> held() {
        List<JSONObject> seen = new ArrayList<>();
        // The handler runs on the main looper and stores each message's JSONObject; add returns
        // true, so every message counts as handled.
        EversafeHelper.getInstance().option(new Handler(Looper.getMainLooper(), message -> seen.add((JSONObject) message.obj)));
        EversafeHelper.getInstance().option(null);
        // Messages reach the handler only when the main looper idles; without this, seen would
        // stay empty.
        shadowOf(Looper.getMainLooper()).idle();
        // A TreeMap of TreeSets sorts the collections and names and folds duplicates, so toString
        // is stable, e.g. "{threat=[t], virus=[b], white=[a]}"; with nothing held it is "{}".
        Map<String, TreeSet<String>> held = new TreeMap<>();
        for (JSONObject json : seen) {
            held.computeIfAbsent(json.optString("collection_name"), name -> new TreeSet<>()).add(json.optString("name"));
        }
        return held;
    }

    static ViewFlipper pages(EversafeDashboardActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The flipper is the third child of the layout's root, so this breaks if the dashboard
        // layout changes its child order.
        return (ViewFlipper) root.getChildAt(2);
    }

    /** The names a dashboard page lists, and its title. */
    static String page(ViewFlipper pages) {
        ListView list = (ListView) pages.getCurrentView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is rendered through the adapter's getView and read as a TextView, giving
            // the names in list order.
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        // The header is the first child of the flipper's parent, and its first child is the page
        // title, giving e.g. "title [com.example.harmful]".
        ViewGroup header = (ViewGroup) ((ViewGroup) pages.getParent()).getChildAt(0);
        return ((TextView) header.getChildAt(0)).getText() + " " + names;
    }

    @Test
    public void showOpensTheDashboardListingTheEntries() throws Exception {
        option("add", "virus", "com.example.harmful");
        option("add", "virus", "com.example.allowed");
        option("add", "white", "com.example.allowed");
        option("show", "virus", "com.example.harmful");

        // The show command starts the dashboard, and this intent carries whatever the activity
        // needs to build it.
        Intent intent = shadowOf(APP).getNextStartedActivity();
        assertEquals(EversafeDashboardActivity.class.getName(), intent.getComponent().getClassName());
        EversafeDashboardActivity activity = Robolectric.buildActivity(EversafeDashboardActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewFlipper pages = pages(activity);
        // Only the harmful package is listed, because adding the other package to white took it
        // out of the viruses.
        assertEquals(APP.getString(R.string.es_av_detect) + " [com.example.harmful]", page(pages));

        // The footer is the flipper parent's second child; clicking the second child of its first
        // group flips to the allowed page.
        ViewGroup footer = (ViewGroup) ((ViewGroup) pages.getParent()).getChildAt(1);
        ((ViewGroup) footer.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(APP.getString(R.string.es_av_allow) + " [com.example.allowed]", page(pages));

        // In force mode, back leaves once no listed package is installed.
        option("add_force", "virus", "com.example.uninstalled");
        // Idling lets the forced add take effect before back is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void whiteTakesAnEntryFromTheVirusesAndKeepsItOut() throws Exception {
        option("add", "virus", "a");
        option("add", "virus", "b");
        // Adding a to white removes it from the viruses; c was never a virus and does not appear
        // in white, and the later plain add of a stays out.
        option("add", "white", "a");
        option("add", "white", "c");
        option("add", "virus", "a");
        option("add_force", "threat", "t");
        assertEquals("{threat=[t], virus=[b], white=[a]}", held().toString());

        // A forced add puts a back among the viruses even though it stays in white.
        option("add_force", "virus", "a");
        assertEquals("{threat=[t], virus=[a, b], white=[a]}", held().toString());

        // Clearing the manager's singleton field and creating it again with "restart" keeps only
        // the white collection.
        setStatic(AntivirusManager.class, "antivirusManager", null);
        AntivirusManager.create(APP, "restart");
        assertEquals("{white=[a]}", held().toString());
    }

    @Test
    public void deleteAndUninstallRemoveEntriesAndOnlyPackagesAreUninstalled() throws Exception {
        option("add", "virus", "com.example.a");
        option("add", "virus", "/sdcard/b.apk");
        option("add", "virus", "com.example.c");
        option("show", "white", "x");
        // Clears the dashboard intent from show, so the next checks see only uninstall intents.
        shadowOf(APP).clearNextStartedActivities();

        option("delete", "virus", "com.example.c");
        // With type 1 the name is a file path, so no uninstall screen is started.
        option("uninstall", "virus", "/sdcard/b.apk", "type", 1);
        assertNull(shadowOf(APP).getNextStartedActivity());
        option("uninstall", "virus", "com.example.a", "type", 0);
        Intent uninstall = shadowOf(APP).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.a", uninstall.getDataString());
        // The delete and both uninstall calls removed their entries, leaving every collection
        // empty.
        assertEquals("{}", held().toString());

        // With no viruses held, show starts nothing.
        option("show", "virus", "none");
        assertNull(shadowOf(APP).getNextStartedActivity());
    }

    static EversafeDashboardActivity alertFor(String collection, String message) throws Exception {
        // Uses the JSONObject overload without a method; the collection name becomes the alert
        // type passed in the "type" extra.
        EversafeHelper.getInstance().option(new JSONObject().put("collection_name", collection).put("name", message));
        Intent intent = shadowOf(APP).getNextStartedActivity();
        assertEquals(collection, intent.getStringExtra("type"));
        EversafeDashboardActivity activity = Robolectric.buildActivity(EversafeDashboardActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled, so dismissing it requires a button.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return activity;
    }

    @Test
    public void lossScreenComesBackOnBackAndOffersToRemoveTheApp() throws Exception {
        EversafeDashboardActivity activity = alertFor("loss", "lost device");
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals("분실기기", shadowOf(dialog).getTitle().toString());

        // The positive button asks Android to uninstall this app's own package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent remove = shadowOf(APP).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, remove.getAction());
        assertEquals("package:" + APP.getPackageName(), remove.getDataString());

        // Back does not leave the loss screen; a fresh dialog is shown in place of the old one.
        activity.onBackPressed();
        assertNotSame(dialog, latestDialog());
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void osThreatScreenShowsTheThreat() throws Exception {
        alertFor("osThreat", "rooted");
        AlertDialog shown = (AlertDialog) latestDialog();
        assertEquals("Eversafe", shadowOf(shown).getTitle().toString());

        // A dashboard built straight from an osThreat intent also shows its own new dialog.
        Robolectric.buildActivity(EversafeDashboardActivity.class,
                new Intent(APP, EversafeDashboardActivity.class).putExtra("type", "osThreat")).setup();
        assertNotSame(shown, latestDialog());
        assertEquals("Eversafe", shadowOf((AlertDialog) latestDialog()).getTitle().toString());
        assertTrue(latestDialog().isShowing());
    }

    static List<String> codes(String threats) throws Exception {
        List<String> codes = new ArrayList<>();
        JSONArray array = new JSONArray(threats);
        // Codes are collected in array order, so the assertions below also check ordering.
        for (int i = 0; i < array.length(); i++) {
            codes.add(array.getJSONObject(i).getString("code"));
        }
        return codes;
    }

    @Test
    public void threatsAreTheScanBitsThePolicyAsksFor() throws Exception {
        // createThreats returns null when there is nothing to report, for zero masks and for the
        // 0x10 and 0x20 pair alike.
        assertNull(EversafeThreat.createThreats(0, 0));
        assertNull(EversafeThreat.createThreats(0x10, 0x20));
        assertEquals("[OS]", codes(EversafeThreat.createThreats(0x2, 0x4)).toString());
        assertEquals("[EMULATOR]", codes(EversafeThreat.createThreats(0x1000, 0x800)).toString());
        // With every bit set in both masks, all nine codes come out in this fixed order.
        assertEquals("[OS, WIFI, ADB, APP, DEBUGGER, USB, C-ROM, PROXY, EMULATOR]",
                codes(EversafeThreat.createThreats(0x1fff, 0x1fff)).toString());
        assertEquals("[WIFI, PROXY]", codes(EversafeThreat.createThreats(0x410, 0xff0)).toString());
    }
}
