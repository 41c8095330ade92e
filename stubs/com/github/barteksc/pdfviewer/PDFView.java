// Stand-in for AndroidPdfViewer's PDFView (its library is not served and needs native pdfium): a
// scrolling view that renders every page with PdfBox-Android, one under another, spaced apart.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends ScrollView {
    private static final String TAG = "PDFView";
    private final LinearLayout pages;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pages = new LinearLayout(context);
        addView(pages);
    }

    public Configurator fromFile(File file) {
        return new Configurator(() -> PDDocument.load(file));
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(() -> {
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("No content at " + uri);
            }
            return PDDocument.load(in);
        });
    }

    private interface DocumentSource {
        PDDocument open() throws IOException;
    }

    public class Configurator {
        private final DocumentSource source;
        private boolean swipeHorizontal;
        private int spacing;

        private Configurator(DocumentSource source) {
            this.source = source;
        }

        /**
         * Ignores its argument, whereas AndroidPdfViewer's version turns swiping between pages on
         * or off.
         */
        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        /**
         * Ignores its argument, whereas the library's version turns double-tap zoom on or off.
         */
        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        /**
         * Opens and renders every page at once on the calling thread, whereas the library decodes
         * in the background and renders pages as they come into view.
         */
        public void load() {
            pages.removeAllViews();
            pages.setOrientation(swipeHorizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            try (PDDocument document = source.open()) {
                PDFRenderer renderer = new PDFRenderer(document);
                for (int i = 0; i < document.getNumberOfPages(); i++) {
                    ImageView page = new ImageView(getContext());
                    page.setImageBitmap(renderer.renderImage(i));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    if (i > 0) {
                        if (swipeHorizontal) params.leftMargin = spacing; else params.topMargin = spacing;
                    }
                    pages.addView(page, params);
                }
            } catch (IOException e) {
                Log.e(TAG, "Cannot read the PDF", e);
            }
        }
    }
}
