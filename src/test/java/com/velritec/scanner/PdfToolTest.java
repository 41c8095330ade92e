/*
 * Calls PdfTool through the host and reads each written PDF back with PdfBox-Android, checking
 * page count, extracted text and where each image is drawn. setUp writes a 30 x 40 red JPEG and a
 * JSON entry that names it with a declared size of 300 x 400. The multi-page tests repeat that
 * entry inside picInfo lists. imageBoxes recovers image placement by scanning the page's content
 * tokens: it keeps the numbers seen since the last operator, builds a box at each cm, and appends
 * the latest box at each Do.
 */
package com.velritec.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.velritec.scanner.tool.Base64BitmapUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The PDFs that PdfTool writes, read back with PdfBox-Android: pages, text, and the box of each
 * image drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfToolTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private ReactHostExample host;
    private String jpeg;
    /** The JSON of one image of 300 x 400. */
    private String image;

    @Before
    public void setUp() throws Exception {
        host = ReactHostExample.start();
        jpeg = new File(dir.getRoot(), "image.jpg").getPath();
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Width and height are declared in the JSON separately from the file: ten times the JPEG's
        // 30 x 40, with the same 3:4 ratio.
        image = "{\"filePath\":\"" + jpeg + "\",\"width\":300,\"height\":400}";
    }

    private static Bitmap bitmap() {
        Bitmap bitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    private String pdf(String name) {
        return new File(dir.getRoot(), name).getPath();
    }

    /** {x, y, width, height} of each image the page draws, from the "cm" before each "Do". */
    private static List<float[]> imageBoxes(PDPage page) throws Exception {
        PDFStreamParser parser = new PDFStreamParser(page);
        // Tokens are only available after parse.
        parser.parse();
        List<float[]> boxes = new ArrayList<>();
        List<Float> numbers = new ArrayList<>();
        float[] matrix = null;
        for (Object token : parser.getTokens()) {
            // In PDF content, operands come before their operator, so numbers collect until the
            // next operator and are cleared after it.
            if (token instanceof COSNumber) {
                numbers.add(((COSNumber) token).floatValue());
            } else if (token instanceof Operator) {
                String name = ((Operator) token).getName();
                if (name.equals("cm")) {
                    int n = numbers.size();
                    // cm takes a b c d e f; with no rotation, e and f are x and y, a is the width
                    // and d is the height, found at n-2, n-1, n-6 and n-3.
                    matrix = new float[]{numbers.get(n - 2), numbers.get(n - 1), numbers.get(n - 6), numbers.get(n - 3)};
                } else if (name.equals("Do")) {
                    // Do adds the array from the last cm, so two Do calls after one cm add the
                    // same box; a Do with no earlier cm adds null.
                    boxes.add(matrix);
                }
                numbers.clear();
            }
        }
        return boxes;
    }

    @Test
    public void base64ImageIsA4WideKeepingItsRatioOnAnA4Page() throws Exception {
        host.call("PdfTool.createPDFWithBase64", Base64BitmapUtil.bitmapToBase64(bitmap()), 30f, 40f, pdf("b.pdf"));
        try (PDDocument document = PDDocument.load(new File(pdf("b.pdf")))) {
            assertEquals(1, document.getNumberOfPages());
            // 842 points is the height of an A4 page.
            assertEquals(842, document.getPage(0).getMediaBox().getHeight(), 0.5f);
            // At 595 wide, a 30 x 40 image is 595 * 40 / 30 = 793.33 high, placed at (842 -
            // 793.33) / 2 = 24.33 so it is centred vertically.
            assertArrayEquals(new float[]{10, 24.33f, 595, 793.33f}, imageBoxes(document.getPage(0)).get(0), 0.01f);
        }
    }

    @Test
    public void jpegPathIsA4WideKeepingItsRatioAndCentred() throws Exception {
        host.call("PdfTool.createPDFWithPath", jpeg, 600f, 300f, pdf("p.pdf"));
        try (PDDocument document = PDDocument.load(new File(pdf("p.pdf")))) {
            assertEquals(1, document.getNumberOfPages());
            // 600 x 300 scaled to 595 wide is 297.5 high, placed at (842 - 297.5) / 2 = 272.25.
            assertArrayEquals(new float[]{0, 272.25f, 595, 297.5f}, imageBoxes(document.getPage(0)).get(0), 0.01f);
        }
    }

    @Test
    public void textIsWrittenWithTheChineseFont() throws Exception {
        host.call("PdfTool.createPDFWithText", "扫描 scan", pdf("t.pdf"));
        try (PDDocument document = PDDocument.load(new File(pdf("t.pdf")))) {
            assertEquals(1, document.getNumberOfPages());
            // The Chinese characters come back from text extraction unchanged, which needs a font
            // that covers them.
            assertEquals("扫描 scan", new PDFTextStripper().getText(document).trim());
        }
    }

    @Test
    public void textWithALineBreakWritesNoFileAndDoesNotThrow() throws Exception {
        host.call("PdfTool.createPDFWithText", "第一行\n第二行", pdf("n.pdf"));
        // With a line break, the call writes no file and still returns normally.
        assertFalse(new File(pdf("n.pdf")).exists());
    }

    @Test
    public void multiplePagePdfHasAPageForEachInnerList() throws Exception {
        // Each inner list of picInfo becomes one page, and its entries are the images drawn on
        // that page.
        Object[] result = host.call("PdfTool.createMultiplePagePDF", 1,
                "{\"picInfo\":[[" + image + "],[" + image + "," + image + "]]}", pdf("m.pdf"));
        // The callback's first argument is the output path.
        assertEquals(pdf("m.pdf"), result[0]);
        try (PDDocument document = PDDocument.load(new File(pdf("m.pdf")))) {
            assertEquals(2, document.getNumberOfPages());
            assertEquals(1, imageBoxes(document.getPage(0)).size());
            assertEquals(2, imageBoxes(document.getPage(1)).size());
        }
    }

    @Test
    public void eachLayoutPlacesTwoImagesOnALetterPage() throws Exception {
        String json = "{\"picInfo\":[[" + image + "," + image + "]]}";
        // Every box keeps the 3:4 ratio. Layouts 0, 1 and 3 centre one column on the 612-wide
        // Letter page; for example, layout 1 gives (612 - 278.25) / 2 = 166.875, and layout 0
        // fills 10 + 772 + 10 = 792 in height.
        float[][][] expected = {
                // layout 0 draws each image twice in the same box
                {{16.5f, 10, 579, 772}, {16.5f, 10, 579, 772}, {16.5f, 10, 579, 772}, {16.5f, 10, 579, 772}},
                {{166.875f, 10, 278.25f, 371}, {166.875f, 406, 278.25f, 371}},
                {{10, 10, 279, 372}, {316, 10, 279, 372}},
                {{212.625f, 10, 186.75f, 249}, {212.625f, 274, 186.75f, 249}},
                {{10.125f, 0, 285.75f, 381}, {316.125f, 0, 285.75f, 381}},
                {{13.5f, 0, 177, 236}, {217.5f, 0, 177, 236}},
                {{69, 0, 168, 224}, {375, 0, 168, 224}}};
        for (int type = 0; type < expected.length; type++) {
            host.call("PdfTool.createMultiplePagePDF", type, json, pdf(type + ".pdf"));
            try (PDDocument document = PDDocument.load(new File(pdf(type + ".pdf")))) {
                List<float[]> boxes = imageBoxes(document.getPage(0));
                // The count is checked first, so a missing or extra Do is reported against its
                // layout.
                assertEquals("layout " + type, expected[type].length, boxes.size());
                for (int i = 0; i < boxes.size(); i++) {
                    assertArrayEquals("layout " + type + " image " + i, expected[type][i], boxes.get(i), 0.01f);
                }
            }
        }
    }

    @Test
    public void callbackGetsNullWhenTheFileCannotBeSaved() throws Exception {
        // The folder named missing doesn't exist, so saving fails.
        Object[] result = host.call("PdfTool.createMultiplePagePDF", 0,
                "{\"picInfo\":[[" + image + "]]}", pdf("missing/m.pdf"));
        assertNull(result[0]);
        // The callback still runs exactly once, with null.
        assertEquals(1, host.results.size());
    }
}
