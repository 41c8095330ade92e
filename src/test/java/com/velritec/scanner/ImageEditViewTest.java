/*
 * Exercises the ImageEditView, which wraps a PhotoEditor. Commands load images, set brush size,
 * colour and eraser, open the text dialog, undo, redo and save. The tests then inspect the editor
 * view's children, the dialog fragment and the saved file. The PhotoEditor is read from the view's
 * tag and the PhotoEditorView from the layout, so editor state can be checked directly. Helpers
 * feed input the way a user would: stroke sends a horizontal drag, answer fills in and confirms
 * the text dialog, and save sends save_edit_image and decodes the file named by the
 * Image_Draw_Result event. Each helper calls host.settle after its input, before anything is
 * checked.
 */
package com.velritec.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velritec.scanner.draw.TextEditorDialogFragment;
import com.velritec.scanner.tool.Base64BitmapUtil;
import com.velritec.wrongbooker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import ja.burhanrashid52.photoeditor.DrawingView;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.ViewType;

/** The photo editor view: loading, brush, texts through the dialog, undo and redo, and saving. */
@RunWith(RobolectricTestRunner.class)
public class ImageEditViewTest {
    private ReactHostExample host;
    private PhotoEditorView editorView;
    private PhotoEditor editor;
    private String saved;

    @Before
    public void setUp() throws Exception {
        host = ReactHostExample.start();
        editorView = host.views.get("ImageEditView").findViewById(R.id.photoEditorView);
        // The view's tag holds the PhotoEditor; the cast fails if anything else is stored there.
        editor = (PhotoEditor) host.views.get("ImageEditView").getTag();
        // A real temp file, so saves overwrite an existing path; the last test deletes it to prove
        // that nothing is written.
        saved = File.createTempFile("edited", ".png").getPath();
    }

    private static Bitmap white(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    private Bitmap save() {
        host.events.clear();
        host.command("ImageEditView.save_edit_image", saved);
        // This helper is only for successful saves; the payload of a failed save is checked
        // separately in the last test.
        JsonObject result = JsonParser.parseString((String) host.events.get(0)[1]).getAsJsonObject();
        assertEquals("Image_Draw_Result", host.events.get(0)[0]);
        // The file named in the payload is decoded, and its size is compared with the payload's
        // numbers.
        Bitmap image = BitmapFactory.decodeFile(result.get("filePath").getAsString());
        assertEquals(image.getWidth(), result.get("width").getAsInt());
        assertEquals(image.getHeight(), result.get("height").getAsInt());
        return image;
    }

    private void stroke(View view, float y) {
        // One drag along height y from x 50 to 250 in steps of 10, with event times rising so each
        // move follows the last. The events are sent straight to the given view.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int x = 60; x <= 250; x += 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, 250, y, 0));
        host.settle();
    }

    private View drawingView() {
        // The DrawingView is found among the PhotoEditorView's children by its type, not by an id.
        for (int i = 0; i < editorView.getChildCount(); i++) {
            if (editorView.getChildAt(i) instanceof DrawingView) return editorView.getChildAt(i);
        }
        throw new AssertionError("no DrawingView");
    }

    /** The added texts' views, whose tag is ViewType.TEXT. */
    private View textView() {
        for (int i = 0; i < editorView.getChildCount(); i++) {
            // ViewType.TEXT is an enum constant, so the identity check is exact. The first match
            // is returned, or null when there is none, which the undo test relies on.
            if (editorView.getChildAt(i).getTag() == ViewType.TEXT) return editorView.getChildAt(i);
        }
        return null;
    }

    private TextView textOf(View added) {
        // The text inside an added view uses the photo editor library's own id.
        return added.findViewById(ja.burhanrashid52.photoeditor.R.id.tvPhotoEditorText);
    }

    private View dialog() {
        // Keeps the last TextEditorDialogFragment, so a reopened dialog is chosen over an earlier
        // one still listed. There is no null check, so a dialog must already be showing.
        Fragment last = null;
        for (Fragment fragment : host.activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TextEditorDialogFragment) last = fragment;
        }
        return last.getView();
    }

    /** Types a text, picks the colour of the swatch, and presses done. */
    private void answer(String text, int swatch) {
        View dialog = dialog();
        ((EditText) dialog.findViewById(R.id.add_text_edit_text)).setText(text);
        ((ViewGroup) dialog.findViewById(R.id.add_text_colors)).getChildAt(swatch).performClick();
        dialog.findViewById(R.id.add_text_done).performClick();
        host.settle();
    }

    @Test
    public void imageLoadsFromBase64AndPathWithTheBrushOff() throws Exception {
        host.command("ImageEditView.set_edit_image_base64", Base64BitmapUtil.bitmapToBase64(white(200, 100)));
        assertEquals(200, ((BitmapDrawable) editorView.getSource().getDrawable()).getBitmap().getWidth());
        assertFalse(editor.getBrushDrawableMode());

        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            white(120, 80).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The brush is switched on before the image loads, and the check after loading finds it
        // off again.
        host.command("ImageEditView.set_brush_draw", true);
        host.command("ImageEditView.set_edit_image_path", file.getPath());
        assertEquals(120, ((BitmapDrawable) editorView.getSource().getDrawable()).getBitmap().getWidth());
        assertFalse(editor.getBrushDrawableMode());
    }

    @Test
    public void brushDrawsInItsColourAndSizeAndTheEraserClears() {
        host.command("ImageEditView.set_edit_image_base64", Base64BitmapUtil.bitmapToBase64(white(600, 800)));
        host.command("ImageEditView.set_brush_draw", true);
        assertTrue(editor.getBrushDrawableMode());
        // Size 20 is set before any stroke, and the first stroke at y 100 uses the default colour,
        // which the checks expect to be colorPrimaryDark.
        host.command("ImageEditView.set_shape_size", 20);
        stroke(drawingView(), 100);
        host.command("ImageEditView.set_shape_color", "#FF0000");
        stroke(drawingView(), 200);
        stroke(drawingView(), 300);
        // An eraser of size 40 over the red line at y 300 must remove it.
        host.command("ImageEditView.set_brush_eraser", 40);
        stroke(drawingView(), 300);

        Bitmap image = save();
        int primaryDark = ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.colorPrimaryDark);
        // A width of 20 centred on y 100 covers rows 90 to 110, so row 108 is inside the line and
        // row 115 is outside it.
        assertEquals(primaryDark, image.getPixel(150, 100));
        assertEquals(primaryDark, image.getPixel(150, 108));
        assertNotEquals(primaryDark, image.getPixel(150, 115));
        // The red line at y 200 survives, while the erased one at y 300 is no longer red.
        assertEquals(Color.RED, image.getPixel(150, 200));
        assertNotEquals(Color.RED, image.getPixel(150, 300));
    }

    @Test
    public void sizeColourAndEraserWorkBeforeTheBrushIsSwitchedOn() {
        // No image is loaded and set_brush_draw is never sent, yet after these three commands
        // brush mode is on.
        host.command("ImageEditView.set_shape_size", 20);
        host.command("ImageEditView.set_shape_color", "#FF0000");
        host.command("ImageEditView.set_brush_eraser", 40);
        assertTrue(editor.getBrushDrawableMode());
    }

    @Test
    public void editTextOpensTheDialogAndAddsItsTextAndColour() {
        host.command("ImageEditView.set_edit_text");
        // Swatch 1 is the colour expected below.
        answer("Hello", 1);
        TextView text = textOf(textView());
        assertEquals("Hello", text.getText().toString());
        assertEquals(Color.parseColor("#E53935"), text.getCurrentTextColor());
    }

    @Test
    public void pressingATextReopensTheDialogAndReplacesIt() {
        host.command("ImageEditView.set_edit_text");
        answer("Hello", 1);
        View added = textView();
        // PhotoEditor 3.0.2 opens a text for editing on a long press.
        float x = textOf(added).getX() + textOf(added).getWidth() / 2f;
        float y = textOf(added).getY() + textOf(added).getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        added.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper by one second between down and up makes the touch last longer
        // than Android's long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        added.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.settle();

        // The reopened dialog comes filled with the old text and colour.
        EditText input = dialog().findViewById(R.id.add_text_edit_text);
        assertEquals("Hello", input.getText().toString());
        assertEquals(Color.parseColor("#E53935"), input.getCurrentTextColor());
        answer("World", 2);
        // The same added view is changed in place, not replaced by a new one.
        assertEquals("World", textOf(added).getText().toString());
        assertEquals(Color.parseColor("#1E88E5"), textOf(added).getCurrentTextColor());
    }

    @Test
    public void undoRemovesTheLastAdditionAndRedoBringsItBack() {
        host.command("ImageEditView.set_edit_text");
        answer("Hello", 0);
        host.command("ImageEditView.brush_undo");
        // Undo removes the only text view, so no child is tagged TEXT.
        assertEquals(null, textView());
        host.command("ImageEditView.brush_redo");
        assertEquals("Hello", textOf(textView()).getText().toString());
    }

    @Test
    public void saveSendsNullOnFailureAndNeedsTheStoragePermission() {
        host.command("ImageEditView.set_edit_image_base64", Base64BitmapUtil.bitmapToBase64(white(300, 200)));
        Bitmap image = save();
        // The saved image is the plain white source, with nothing drawn on it.
        assertEquals(Color.WHITE, image.getPixel(image.getWidth() / 2, image.getHeight() / 2));

        host.events.clear();
        // saved is a file, so a path beneath it cannot be created; the event still arrives, with a
        // null payload.
        host.command("ImageEditView.save_edit_image", new File(saved, "missing/edited.png").getPath());
        assertEquals("Image_Draw_Result", host.events.get(0)[0]);
        assertEquals(null, host.events.get(0)[1]);

        new File(saved).delete();
        host.events.clear();
        // Once storage permission is denied, no event is sent and no file is written; the file was
        // deleted first, so its absence shows that.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.command("ImageEditView.save_edit_image", saved);
        assertTrue(host.events.isEmpty());
        assertFalse(new File(saved).exists());
    }
}
