/*
 * Starts MainActivity and waits for the licence refusal to appear as a dialog whose message starts
 * with "#01-401". The test then checks that the dialog cannot be cancelled and that the helper
 * ends in Error. Later showEversafeDialog calls, at the same EVERSAFE priority and at the lower
 * NORMAL one, must keep that first dialog showing and leave the activity's priority at EVERSAFE.
 */
package jp.co.cyvatro.sbitoshinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;


import org.junit.Test;
import org.robolectric.Robolectric;

import jp.co.cyvatro.sbitoshinapp.util.AlertUtil;
import kr.co.zalvevik.eversafe.EversafeHelper;

/** The licence server's refusal reaches the app as a security alert. */
public class SecurityAlertTest extends AppTestCase {

    @Test
    public void refusalShowsOneNonCancelableDialogAndEndsInError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                mainIntent("https://contents.example/app", null)).setup().get();

        // Waits on both the dialog and its message code, because another dialog could come first
        // and only the refusal's begins with "#01-401".
        idleUntil(() -> latestDialog() != null && String.valueOf(message(latestDialog())).startsWith("#01-401"));
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        idleUntil(() -> EversafeHelper.getInstance().getStatus() == EversafeHelper.EversafeStatus.Error);

        // Priorities are passed as the PRIORITY ordinals; neither of these two calls replaces the
        // showing EVERSAFE dialog.
        activity.showEversafeDialog(AlertUtil.PRIORITY.EVERSAFE.ordinal(), "#01-999 another");
        activity.showEversafeDialog(AlertUtil.PRIORITY.NORMAL.ordinal(), "normal");
        assertSame(dialog, latestDialog());
        assertEquals(AlertUtil.PRIORITY.EVERSAFE.ordinal(), activity.getDialogPriority());
    }
}
