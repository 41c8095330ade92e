/*
 * Loads a two-page PDF into the PdfView, first by file path and then by file URI, and checks the
 * same layout both times. The layout is a vertical LinearLayout as the pdfView's first child,
 * holding one ImageView per page. The second page's image is 200 wide and has a top margin of 10.
 */
package com.velritec.scanner;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.velritec.wrongbooker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The PDF view: the pages of a PDF file or URI, one under another, 10 apart. */
@RunWith(RobolectricTestRunner.class)
public class PdfViewTest {

    private static void assertPages(ReactHostExample host) {
        ViewGroup pdfView = host.views.get("PdfView").findViewById(R.id.pdfView);
        // The pages sit in the first child of the pdfView group.
        LinearLayout pages = (LinearLayout) pdfView.getChildAt(0);
        assertEquals(LinearLayout.VERTICAL, pages.getOrientation());
        assertEquals(2, pages.getChildCount());
        // The two pages differ in width, 100 and 200, so a width of 200 shows that the second view
        // holds the second page.
        assertEquals(200, ((ImageView) pages.getChildAt(1)).getDrawable().getIntrinsicWidth());
        // The top margin of 10 is the gap between one page and the next.
        assertEquals(10, ((LinearLayout.LayoutParams) pages.getChildAt(1).getLayoutParams()).topMargin);
    }

    @Test
    public void fileAndUriShowEveryPage() throws Exception {
        ReactHostExample host = ReactHostExample.start();
        File file = File.createTempFile("two", ".pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(new PDRectangle(100, 150)));
            document.addPage(new PDPage(new PDRectangle(200, 150)));
            document.save(file);
        }
        host.command("PdfView.set_pdf_file", file.getPath());
        assertPages(host);
        // Loading again through the URI must still leave two pages and not four, so the earlier
        // pages are replaced.
        host.command("PdfView.set_pdf_url", Uri.fromFile(file).toString());
        assertPages(host);
    }
}
