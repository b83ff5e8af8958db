/*
 * Covers the FIDO sign-in flow as the page drives it through MainActivity's bridge methods. With
 * the auth app installed, fidoAuthStart opens a link to it and sets FidoConst.fidoAuthTerminal to
 * SINGLE_TERMINAL. After that, a returning deep link leads to a confirm script, while a resume or
 * plain new intent leads to an interrupt script. Without the app, a PNG QR code is sent to the
 * page and the terminal becomes MULTIPLE_TERMINAL. Each script is read back as the WebView's last
 * loaded URL once the main looper has run.
 */
package jp.co.cyvatro.sbitoshinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;


import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.co.cyvatro.sbitoshinapp.fido.data.FidoAuthTerminal;
import jp.co.cyvatro.sbitoshinapp.fido.data.FidoConst;

/** FIDO smart-auth through the auth app, or a QR code for another device. */
public class FidoAuthTest extends AppTestCase {
    private static final String AUTH_APP = "jp.co.cyvatro.sbiauth";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startMain() {
        // This is set before the activity is built, so its setup runs with the security SDK off.
        SbiToshinApplication.getInstance().isEversafeOn = false;
        controller = Robolectric.buildActivity(MainActivity.class, mainIntent("https://contents.example/app", null)).setup();
        activity = controller.get();
        // Intents started during setup are cleared, so later getNextStartedActivity calls see only
        // those from the auth flow.
        shadowOf(activity).clearNextStartedActivities();
    }

    private void installAuthApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = AUTH_APP;
        // Once the package is registered with the shadow PackageManager, the activity's check for
        // the auth app finds it.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private String lastScript() {
        // The looper is idled first, because scripts may be posted to the main thread rather than
        // loaded at once.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** The deep link that the Firebase link started with the auth app carries. */
    private Uri openedLink() {
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The outer link must name the auth app in its apn parameter; its link parameter carries
        // the deep link that is returned.
        assertEquals(AUTH_APP, opened.getData().getQueryParameter("apn"));
        return Uri.parse(opened.getData().getQueryParameter("link"));
    }

    /** Android's part: the returning link goes to the activity that its filter resolves to. */
    private void deliverLink(String deepLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).addCategory(Intent.CATEGORY_BROWSABLE);
        // This asserts that the manifest's filters route the returning URL to MainActivity, as
        // Android would.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // The link data is attached under the extra key that the dynamic-links library reads, as
        // if it had come through that library.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData("https://auth.example/link/back",
                deepLink, 0, 0L, null, null), intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        controller.newIntent(intent);
    }

    @Test
    public void withTheAuthAppTheLinkOpensItAndTheReturningLinkConfirms() {
        installAuthApp();

        activity.fidoAuthStart("T123");
        // The transaction id "T123" passed to fidoAuthStart comes back as the trid query
        // parameter.
        assertEquals("T123", openedLink().getQueryParameter("trid"));
        assertEquals("javascript:window.fidoAuthGA('to_auth');", lastScript());
        assertEquals(FidoAuthTerminal.SINGLE_TERMINAL, FidoConst.fidoAuthTerminal);
        deliverLink("https://link.example/ETGate?trid=T123");
        assertEquals("javascript:window.fidoAuthConfirm();", lastScript());

        // Registering passes no transaction, so the link has no trid, and the page gets the
        // 'tutorial2' event instead of 'to_auth'.
        activity.fidoAuthRegister(null);
        assertNull(openedLink().getQueryParameter("trid"));
        assertEquals("javascript:window.fidoAuthGA('tutorial2');", lastScript());
    }

    @Test
    public void withoutTheAuthAppTheMainPageGetsAQrCodeAndTheQrPageTheStoreDialog() throws Exception {
        activity.fidoAuthStart("T123");
        String script = lastScript();
        String prefix = "javascript:window.showFidoAuthQrCode('data:image/png;base64,";
        assertTrue(script, script.startsWith(prefix) && script.endsWith("');"));
        // The prefix and the trailing "');" (3 characters) are stripped, leaving only the base64
        // PNG.
        byte[] png = Base64.decode(script.substring(prefix.length(), script.length() - 3), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The ZXing library decodes the bitmap's pixels, so the test checks what the QR code
        // encodes, not its image bytes.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("trid=T123", new QRCodeReader().decode(image).getText());
        assertEquals(FidoAuthTerminal.MULTIPLE_TERMINAL, FidoConst.fidoAuthTerminal);

        // Starting from the QR code page without the app asks the page to show the store dialog
        // and starts no activity.
        activity.fidoAuthStartFromQrCodePage("T123");
        assertEquals("javascript:window.showSmartAppStoreDialog();", lastScript());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.goToSmartAppStore(null);
        assertEquals("market://details?id=" + AUTH_APP, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void resumeOrANewIntentAfterASingleTerminalStartInterruptsUnlessFinished() {
        installAuthApp();

        activity.fidoAuthStart("T123");
        // A resume after a single-terminal start, with no confirm in between, sends the interrupt
        // script and resets the terminal to NONE.
        controller.pause().resume();
        assertEquals("javascript:window.fidoAuthInterrupt();", lastScript());
        assertEquals(FidoAuthTerminal.NONE, FidoConst.fidoAuthTerminal);
        activity.fidoAuthStart("T123");
        // A new intent with no link also interrupts the pending start.
        controller.newIntent(new Intent(activity, MainActivity.class));
        assertEquals("javascript:window.fidoAuthInterrupt();", lastScript());

        activity.fidoAuthStart("T123");
        // Once finished, the terminal is NONE, so a resume gives the plain onResume script and a
        // late link no longer confirms.
        activity.fidoAuthFinished(null);
        assertEquals(FidoAuthTerminal.NONE, FidoConst.fidoAuthTerminal);
        controller.pause().resume();
        assertEquals("javascript:window.onResume();", lastScript());
        deliverLink("https://link.example/ETGate?trid=T123");
        assertEquals("javascript:window.onResume();", lastScript());
    }
}
