package jp.co.cyvatro.sbitoshinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

import jp.co.cyvatro.sbitoshinapp.util.AlertUtil;
import kr.co.zalvevik.eversafe.EversafeHelper;

/** Jobs 9 and 14: the licence server's refusal reaches the app as a security alert. */
public class SecurityAlertTest extends AppTestCase {

    static String message(Dialog dialog) {
        TextView view = dialog.findViewById(android.R.id.message);
        return view == null ? null : view.getText().toString();
    }

    static MainActivity startMain() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class)
                .putExtra("key_for_html_url", "https://contents.example/app")
                .putExtra("key_for_build_type", "PRODUCT");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void refusalShowsOneNonCancelableDialogAndEndsInError() throws Exception {
        MainActivity activity = startMain();

        idleUntil(() -> latestDialog() != null && String.valueOf(message(latestDialog())).startsWith("#01-401"));
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        idleUntil(() -> EversafeHelper.getInstance().getStatus() == EversafeHelper.EversafeStatus.Error);

        activity.showEversafeDialog(AlertUtil.PRIORITY.EVERSAFE.ordinal(), "#01-999 another");
        activity.showEversafeDialog(AlertUtil.PRIORITY.NORMAL.ordinal(), "normal");
        assertSame(dialog, latestDialog());
        assertEquals(AlertUtil.PRIORITY.EVERSAFE.ordinal(), activity.getDialogPriority());
    }
}
