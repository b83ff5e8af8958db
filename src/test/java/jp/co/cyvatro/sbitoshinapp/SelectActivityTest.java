package jp.co.cyvatro.sbitoshinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectActivityTest extends AppTestCase {

    private static SelectActivity start(String... servers) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SelectActivity.class)
                .putStringArrayListExtra("key_for_html_url_array", new ArrayList<>(Arrays.asList(servers)));
        return Robolectric.buildActivity(SelectActivity.class, intent).setup().get();
    }

    private static ArrayList<String> items(Spinner spinner) {
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i).toString());
        }
        return items;
    }

    @Test
    public void okOpensMainActivityWithTheChosenServer() {
        SelectActivity activity = start("Product,https://contents.example/index.html",
                "Develop,https://contents.example/develop/index.html");
        Spinner server = activity.findViewById(R.id.spinner_Server);
        assertEquals(Arrays.asList("Product", "Develop"), items(server));
        assertEquals(Arrays.asList("ON", "OFF"), items(activity.findViewById(R.id.spinner_Eversafe)));

        server.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_OK).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://contents.example/develop/index.html", next.getStringExtra("key_for_html_url"));
        assertEquals("site01", next.getStringExtra("key_for_main_site"));
        assertTrue(activity.isFinishing());
    }
}
