/*
 * Stand-in for the PDF renderer's native part: PdfiumCore's libraries (com.github.mhiew
 * pdfium-android) are built for Android devices only. A Robolectric shadow, registered in
 * robolectric.properties (registration also makes PdfiumCore's System.loadLibrary a no-op). The
 * renderer is not rebuilt; this is only what lets PDFView load a document:
 *  - getNumFd hands on the opened file (the real one reads FileDescriptor's "descriptor" field,
 *    which the JDK names "fd");
 *  - opening reads the file; one that does not start as a PDF fails with an IOException, as the
 *    native one does;
 *  - the page count is the number of /Type /Page objects, a page's size its own /MediaBox, else
 *    the document's first (the page tree's), else Letter, in pixels at the given dpi;
 *  - rendering fills the bitmap white.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfiumCore.class)
public class ShadowPdfiumCore {
    private static final Pattern OBJECT = Pattern.compile("(?s)\\d+\\s+\\d+\\s+obj\\b(.*?)endobj");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-.\\d]+)\\s+([-.\\d]+)\\s+([-.\\d]+)\\s+([-.\\d]+)\\s*\\]");
    private static final float[] LETTER = {612, 792};
    private static final AtomicInteger NEXT = new AtomicInteger(1);
    private static final Map<Integer, ParcelFileDescriptor> FILES = new ConcurrentHashMap<>();
    private static final Map<Long, List<float[]>> DOCUMENTS = new ConcurrentHashMap<>();

    @Implementation
    protected static int getNumFd(ParcelFileDescriptor fd) {
        int id = NEXT.getAndIncrement();
        FILES.put(id, fd);
        return id;
    }

    @Implementation
    protected long nativeOpenDocument(int fd, String password) throws IOException {
        // Not closed here: the stream shares the descriptor, which the document closes.
        byte[] bytes = new FileInputStream(FILES.remove(fd).getFileDescriptor()).readAllBytes();
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("File not in PDF format or corrupted.");
        }
        List<float[]> pages = new ArrayList<>();
        float[] inherited = null;
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            Matcher box = MEDIA_BOX.matcher(object.group(1));
            float[] size = box.find() ? new float[]{
                    Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                    Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))} : null;
            if (PAGE.matcher(object.group(1)).find()) {
                pages.add(size);
            } else if (inherited == null) {
                inherited = size;
            }
        }
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i) == null) {
                pages.set(i, inherited != null ? inherited : LETTER);
            }
        }
        long document = NEXT.getAndIncrement();
        DOCUMENTS.put(document, pages);
        return document;
    }

    @Implementation
    protected void nativeCloseDocument(long document) {
        DOCUMENTS.remove(document);
    }

    @Implementation
    protected int nativeGetPageCount(long document) {
        return DOCUMENTS.get(document).size();
    }

    @Implementation
    protected Size nativeGetPageSizeByIndex(long document, int index, int dpi) {
        float[] points = DOCUMENTS.get(document).get(index);
        return new Size((int) (points[0] * dpi / 72), (int) (points[1] * dpi / 72));
    }

    @Implementation
    protected void nativeRenderPageBitmap(long page, Bitmap bitmap, int dpi, int startX, int startY,
                                          int drawWidth, int drawHeight, boolean annotations) {
        bitmap.eraseColor(Color.WHITE);
    }
}
