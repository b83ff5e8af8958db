/*
 * Exercises MainActivity's PDF panel under Robolectric. showPDF fills the titles and enqueues a
 * DownloadManager request. The complete helper then plays the system: it copies the request's URL
 * into a cache file and broadcasts ACTION_DOWNLOAD_COMPLETE, after which the panel shows the
 * document in PDFView. The one test depends on its step order, because DownloadManager ids grow
 * with each enqueue and the expected ids other + 1, other + 2 and other + 3 count the panel's own
 * requests. Hiding the panel, by Back or by the close button, removes its request and unregisters
 * the completion receiver, which receiving checks.
 */
package jp.co.cyvatro.sbitoshinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The PDF panel downloads its URL through DownloadManager and shows the document. */
public class PdfPanelTest extends AppTestCase {
    private static final String PDF = "https://contents.example/fund.pdf";

    /** Plays the system's part: fetches the download's URL and reports it complete. */
    private static void complete(MainActivity activity, DownloadManager manager, long id) throws Exception {
        // Fetches the request the panel enqueued under this id, because its URI is the source to
        // copy and its shadow is where the destination and status are set.
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        // One cache file per id, so completing several downloads in one test never mixes their
        // contents; REPLACE_EXISTING lets the same name be written again.
        File file = new File(activity.getCacheDir(), "download-" + id);
        // Opens the request's URL for real, so that URL must be served in the test environment for
        // the copy to succeed.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The destination and the SUCCESSFUL status are set before the broadcast, so a receiver
        // that queries the download when the broadcast arrives finds it finished, with a local
        // file.
        request.setDestinationUri(Uri.fromFile(file));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries only the id, so the panel has to match it against its own request;
        // completing the test's unrelated download first checks that it does.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /**
     * True while some receiver is registered for ACTION_DOWNLOAD_COMPLETE, meaning the panel is
     * still waiting on a download; false once its download finished or the panel was hidden.
     */
    private static boolean receiving(MainActivity activity) {
        return shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Test
    public void panelDownloadsShowsAndStopsThePdf() throws Exception {
        MainActivity activity = MainActivityTest.startMain("https://contents.example/app", null);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        // Another download, which also takes Robolectric's id 0: the system's ids are row ids from 1.
        long other = manager.enqueue(new DownloadManager.Request(Uri.parse("https://contents.example/app")));
        PDFFragment panel = (PDFFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_pdf);
        PDFView pdfView = activity.findViewById(R.id.pdf_view);
        View placeholder = activity.findViewById(R.id.pdf_image_view);

        // The array holds the URL, the main title and the sub title, in that order, as the two
        // title assertions below show.
        activity.showPDF(new String[]{PDF, "fund.pdf", "Prospectus"});
        // Runs the queued fragment work so that the show and the enqueue have happened before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel.isShown());
        assertEquals("fund.pdf", ((TextView) activity.findViewById(R.id.pdf_title_main)).getText().toString());
        assertEquals("Prospectus", ((TextView) activity.findViewById(R.id.pdf_title_sub)).getText().toString());
        // The panel's request takes the id after the test's own download, so it is looked up as
        // other + 1.
        assertEquals(PDF, shadowOf(shadowOf(manager).getRequest(other + 1)).getUri().toString());
        // Back hides the panel and stops the download; a second hide has nothing to stop.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(panel.isShown());
        // After Back, the panel's request is gone from the manager and the receiver is gone with
        // it.
        assertNull(shadowOf(manager).getRequest(other + 1));
        assertFalse(receiving(activity));
        // Hiding an already hidden panel must pass without an exception even though no download is
        // left to remove.
        panel.hide();

        // Shown again, the panel downloads anew (id other + 2) and ignores the other download.
        activity.showPDF(new String[]{PDF, "fund.pdf", "Prospectus"});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel.isShown());
        // Completes the test's unrelated download: the panel keeps its receiver and its
        // placeholder, because this id is not its own.
        complete(activity, manager, other);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(receiving(activity));
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        // Completes the panel's second request, other + 2, since other + 1 was used by the first
        // showing.
        complete(activity, manager, other + 2);
        // Rendering the PDF finishes asynchronously, so the test idles until the view turns
        // visible rather than checking at once.
        idleUntil(() -> pdfView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, placeholder.getVisibility());
        // Page count 1 is what the served document yields once it is loaded into PDFView.
        assertEquals(1, pdfView.getPageCount());
        assertFalse(receiving(activity));
        activity.findViewById(R.id.pdf_close_button).performClick();
        assertFalse(panel.isShown());

        // Shown again after a load, the panel drops the loaded document and loads the new one.
        activity.showPDF(new String[]{PDF, "fund.pdf", "Prospectus"});
        shadowOf(Looper.getMainLooper()).idle();
        // INVISIBLE rather than VISIBLE shows that the earlier document is hidden while the new
        // download runs.
        assertEquals(View.INVISIBLE, pdfView.getVisibility());
        complete(activity, manager, other + 3);
        idleUntil(() -> pdfView.getVisibility() == View.VISIBLE);
        assertEquals(1, pdfView.getPageCount());

        // The dialog's button opens the URL in the app that handles it, and does nothing without one.
        activity.findViewById(R.id.open_pdf_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog opened by open_pdf_button is found by its fragment tag, "PdfDownloadDialog".
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PdfDownloadDialog");
        View download = dialog.requireDialog().findViewById(R.id.btn_download_pdf);
        // Clears earlier starts so that the null check below sees only what this click started.
        shadowOf(activity).clearNextStartedActivities();
        download.performClick();
        // No activity resolves ACTION_VIEW for the URL yet, so the click must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(PDF));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "browser.example.Browser";
        // Registers a resolver for exactly this view intent, so the second click finds a handler
        // and starts it with the PDF URL as data.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        download.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(PDF, started.getDataString());
    }
}
