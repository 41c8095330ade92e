/*
 * Drives the SmartCropView through the test host's commands and checks two things: the bitmap the
 * crop view holds, and the Crop_Result event that the host records. Each test writes a synthetic
 * JPEG with photo and save and loads it with set_image_to_crop. It may then change the image with
 * full crop, rotation or image_ps. Finally it calls crop, which clears the recorded events, sends
 * image_crop and decodes the first event's JSON payload. Sizes are compared by assertSize, which
 * allows 6 pixels either way on each side.
 */
package com.velritec.scanner;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velritec.scanner.tool.Base64BitmapUtil;
import com.velritec.wrongbooker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import me.pqpo.smartcropperlib.view.CropImageView;

/** The crop view, through the commands JavaScript sends and the Crop_Result event it gets. */
@RunWith(RobolectricTestRunner.class)
public class CropViewTest {
    private ReactHostExample host;
    private CropImageView cropView;

    @Before
    public void setUp() {
        // Each test starts its own host, so recorded events and views begin fresh.
        host = ReactHostExample.start();
        // The crop view is found inside the view registered under SmartCropView, so tests can read
        // its bitmap directly.
        cropView = host.views.get("SmartCropView").findViewById(R.id.smart_iv_crop);
    }

    /** A photo of a light document on a dark table, saved as JPEG. */
    private static Bitmap photo(int width, int height, int docLeft, int docTop, int docRight, int docBottom) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A dark grey field around a near-white rectangle makes the document edge a strong
        // brightness step.
        bitmap.eraseColor(Color.rgb(60, 60, 60));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 235, 225));
        new Canvas(bitmap).drawRect(docLeft, docTop, docRight, docBottom, paint);
        return bitmap;
    }

    private static String save(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy, so edges come back slightly blurred after decoding.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // set_image_to_crop receives this plain file path.
        return file.getPath();
    }

    /** The Crop_Result payload after image_crop. */
    private JsonObject crop() {
        // Cleared first, so index 0 below is the event that image_crop sent and not one left by an
        // earlier command.
        host.events.clear();
        host.command("SmartCropView.image_crop");
        // Index 0 of an event is its name and index 1 its payload, a JSON string.
        assertEquals("Crop_Result", host.events.get(0)[0]);
        JsonObject result = JsonParser.parseString((String) host.events.get(0)[1]).getAsJsonObject();
        Bitmap image = Base64BitmapUtil.base64ToBitmap(result.get("base64").getAsString());
        // The payload's width and height must equal those of the decoded Base64 image, so the
        // numbers describe the image actually sent.
        assertEquals(image.getWidth(), result.get("width").getAsInt());
        assertEquals(image.getHeight(), result.get("height").getAsInt());
        return result;
    }

    private static void assertSize(int width, int height, JsonObject result) {
        // The delta turns this into a double comparison within 6, so for 600 a result of 605
        // passes and 607 fails.
        assertEquals(width, result.get("width").getAsInt(), 6);
        assertEquals(height, result.get("height").getAsInt(), 6);
    }

    @Test
    public void loadFindsTheDocumentAndCropSendsIt() throws Exception {
        // 2400 / 1000 gives sample size 2: the document is 600 x 800 in the 1000 x 1200 image.
        host.command("SmartCropView.set_image_to_crop", save(photo(2000, 2400, 400, 400, 1600, 2000)));
        // The 2000-wide photo arrives halved.
        assertEquals(1000, cropView.getBitmap().getWidth());
        assertSize(600, 800, crop());
    }

    @Test
    public void fullCropTakesTheWholeImage() throws Exception {
        host.command("SmartCropView.set_image_to_crop", save(photo(800, 600, 100, 100, 700, 500)));
        // Full crop ignores the 600 x 400 document that was found and returns the whole 800 x 600
        // image.
        host.command("SmartCropView.set_image_full_crop");
        assertSize(800, 600, crop());
    }

    @Test
    public void rotationTurnsTheImageAndFindsTheDocumentAgain() throws Exception {
        host.command("SmartCropView.set_image_to_crop", save(photo(800, 600, 100, 100, 500, 400)));
        // A 90 degree turn swaps the sides, so 800 x 600 becomes 600 x 800 and the 400 x 300
        // document is found again as 300 x 400.
        host.command("SmartCropView.set_image_rotation", 90);
        assertEquals(600, cropView.getBitmap().getWidth());
        assertEquals(800, cropView.getBitmap().getHeight());
        assertSize(300, 400, crop());
    }

    @Test
    public void imagePsReplacesTheImage() throws Exception {
        host.command("SmartCropView.set_image_to_crop", save(photo(800, 600, 100, 100, 700, 500)));
        // A plain white replacement, a different size from the loaded photo.
        Bitmap plain = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.WHITE);
        host.command("SmartCropView.image_ps", Base64BitmapUtil.bitmapToBase64(plain));
        // The crop's 300 x 200 size shows that the replacement became the crop view's image.
        assertSize(300, 200, crop());
    }

    @Test
    public void sampleSizeFollowsTheLongerSideAndExifRotationIsApplied() throws Exception {
        // The longer side decides: 2000 / 1000 gives sample size 2, so 2000 x 1000 loads as 1000 x
        // 500.
        host.command("SmartCropView.set_image_to_crop", save(photo(2000, 1000, 0, 0, 10, 10)));
        assertEquals(1000, cropView.getBitmap().getWidth());
        assertEquals(500, cropView.getBitmap().getHeight());

        // 1900 / 1000 rounds down to 1, so the image keeps its full 1900 width.
        host.command("SmartCropView.set_image_to_crop", save(photo(1900, 1000, 0, 0, 10, 10)));
        assertEquals(1900, cropView.getBitmap().getWidth());

        String rotated = save(photo(900, 600, 0, 0, 10, 10));
        ExifInterface exif = new ExifInterface(rotated);
        // Only the EXIF orientation tag is changed; the pixels stay 900 x 600, and loading must
        // turn them to 600 x 900.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        host.command("SmartCropView.set_image_to_crop", rotated);
        assertEquals(600, cropView.getBitmap().getWidth());
        assertEquals(900, cropView.getBitmap().getHeight());
    }
}
