/*
 * Exposes a React Native native view that shows a PDF with the PDFView widget in the inflated
 * layout. Script code sends either a local file path or a URI string as the first argument, and
 * both commands load the document with the same display settings.
 */
package com.velritec.scanner.view;

import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.github.barteksc.pdfviewer.PDFView;
import com.velritec.wrongbooker.R;

import java.io.File;
import java.util.Map;

public class PdfView extends SimpleViewManager<View> {

    //标记变量
    private static final int COMMAND_SET_PDF_FILE           = 1;            //设置pdf文件路径
    private static final int COMMAND_SET_PDF_URL            = 2;            //设置pdf地址

    /**
     * @return 组件名，需与JS端注册的名字一致
     */
    @Override
    public String getName() {
        return "PdfView";
    }

    @Override
    protected View createViewInstance(@NonNull ThemedReactContext reactContext) {
        // The layout must contain a PDFView with the id pdfView, since receiveCommand looks it up
        // by that id.
        return LayoutInflater.from(reactContext).inflate(R.layout.pdf_view, null);
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "set_pdf_file", COMMAND_SET_PDF_FILE,
                "set_pdf_url", COMMAND_SET_PDF_URL
        );
    }

    @Override
    public void receiveCommand(@NonNull View root, int commandId, @Nullable ReadableArray args) {
        // Looked up again on each command, so the document loads into the view that was targeted.
        PDFView pdfView = root.findViewById(R.id.pdfView);
        switch (commandId) {
            case COMMAND_SET_PDF_FILE: {
                String filePath = args.getString(0);
                Log.i("PDF预览", filePath);
                File file = new File(filePath);
                // Pages scroll vertically by swipe, double tap zooms, and pages are drawn with a
                // spacing of 10 between them.
                pdfView.fromFile(file)
                        .enableSwipe(true)
                        .swipeHorizontal(false)
                        .enableDoubletap(true)
                        .spacing(10)
                        .load();
                break;
            }
            case COMMAND_SET_PDF_URL: {
                String url = args.getString(0);
                Log.i("PDF预览url", url);
                // The argument is parsed with Uri.parse, so it should be a full URI string such as
                // a file or content URI; the display settings match the file case.
                pdfView.fromUri(Uri.parse(url))
                        .enableSwipe(true)
                        .swipeHorizontal(false)
                        .enableDoubletap(true)
                        .spacing(10)
                        .load();
                break;
            }
        }
    }
}
