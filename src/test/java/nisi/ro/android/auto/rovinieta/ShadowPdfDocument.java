/*
 * Stands in for PdfDocument in Robolectric tests. startPage returns a Page whose canvas draws onto
 * a fresh white bitmap, finishPage appends that bitmap to the static pages list, and writeTo emits
 * a minimal PDF with a matching page count. Each page needs startPage, then drawing, then
 * finishPage, in that order.
 */
package nisi.ro.android.auto.rovinieta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric has no native PdfDocument: each page is drawn on a bitmap instead, kept for the test
 * to look at, and writeTo writes a plain PDF skeleton with one page object per page.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Shared by every instance, so a test can read the pages even after close, which does nothing.
     * Each new document clears the list, so only the latest document's pages remain.
     */
    static final List<Bitmap> pages = new ArrayList<>();
    private Bitmap current;

    @Implementation
    protected void __constructor__() {
        pages.clear();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        // Page has no public constructor, so it is reached by reflection.
        Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        page.setAccessible(true);
        return page.newInstance(new Canvas(current), info);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(current);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Count ")
                .append(pages.size()).append(" >> endobj\n");
        // Objects 1 and 2 are the catalog and the page tree, so page objects are numbered from 3:
        // two pages become objects 3 and 4 under Count 2. With no pages, only the first two
        // objects are written.
        for (int i = 0; i < pages.size(); i++) {
            pdf.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R >> endobj\n");
        }
        out.write(pdf.append("%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII));
        out.close();
    }

    @Implementation
    protected void close() {
    }
}
