/*
 * Exposes a React Native native view that lets script code load a photo, adjust it and cut out a
 * region with the CropImageView in the inflated layout. Script calls arrive as numeric commands
 * through receiveCommand, which looks the crop view up again from the root it is handed, so each
 * command acts on the view instance it targets. Loading a file decodes it at a reduced sample size
 * and turns it upright from its EXIF orientation before the crop view gets it. A crop is not
 * returned directly but sent back as a "Crop_Result" device event carrying Base64 image data and
 * its size.
 */
package com.velritec.scanner.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.velritec.scanner.contants.Config;
import com.velritec.scanner.model.CropResultModel;
import com.velritec.scanner.tool.Base64BitmapUtil;
import com.velritec.scanner.tool.JSONUtils;
import com.velritec.wrongbooker.R;

import java.io.IOException;
import java.util.Map;

import me.pqpo.smartcropperlib.view.CropImageView;

public class CropView extends SimpleViewManager<View> {

    //标记变量
    private static final int COMMAND_SET_IMAGE_TO_CROP          = 1;            //设置待裁切图片
    private static final int COMMAND_SET_IMAGE_FULL_CROP        = 2;            //待裁切图片全屏
    private static final int COMMAND_SET_IMAGE_ROTATION         = 3;            //旋转图片
    private static final int COMMAND_IMAGE_CROP                 = 4;            //执行裁切
    private static final int COMMAND_IMAGE_PS                   = 5;            //执行处理ps

    /**
     * Set on each createViewInstance call, so with several views mounted these refer to the last
     * one created; receiveCommand does not read them.
     */
    private View view;
    private ThemedReactContext context;

    /**
     * @return 组件名，需与JS端注册的名字一致
     */
    @Override
    public String getName() {
        return "SmartCropView";
    }

    @Override
    protected View createViewInstance(@NonNull ThemedReactContext reactContext) {
        this.context = reactContext;
        view = LayoutInflater.from(reactContext).inflate(R.layout.smart_crop_view, null);
        return view;
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // Maps the command names script code sends to the integer IDs that receiveCommand switches
        // on, so a name and its constant must change together.
        return MapBuilder.of(
                "set_image_to_crop",            COMMAND_SET_IMAGE_TO_CROP,
                "set_image_full_crop",          COMMAND_SET_IMAGE_FULL_CROP,
                "set_image_rotation",           COMMAND_SET_IMAGE_ROTATION,
                "image_crop",                   COMMAND_IMAGE_CROP,
                "image_ps",                     COMMAND_IMAGE_PS
        );
    }

    @Override
    public void receiveCommand(@NonNull View root, int commandId, @Nullable ReadableArray args) {
        CropImageView cropImageView = root.findViewById(R.id.smart_iv_crop);
        switch (commandId) {
            case COMMAND_SET_IMAGE_TO_CROP:{        //设置裁切图片
                // The path is the first argument. The first decode only reads the image size into
                // options without allocating pixels, so the sample size can be chosen before the
                // real decode.
                String picPath = args.getString(0);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(picPath, options);
                options.inJustDecodeBounds = false;
                options.inSampleSize = calculateSampleSize(options);

                Bitmap bitmap = BitmapFactory.decodeFile(picPath, options);
                // Photos stored sideways record their turn in EXIF, and rotating by the returned
                // degrees makes the shown bitmap upright. If decoding fails the bitmap is null and
                // the crop view keeps its previous image.
                int orientation = getOrientation(picPath);
                if (orientation > 0 && bitmap != null){
                    bitmap = rotate(bitmap, orientation);
                }
                if (bitmap != null){
                    cropImageView.setImageToCrop(bitmap);
                }
                break;
            }
            case COMMAND_SET_IMAGE_FULL_CROP:{      //待裁切图片全屏
                cropImageView.setFullImgCrop();
                break;
            }
            case COMMAND_SET_IMAGE_ROTATION:{       //旋转图片
                // Rotates the bitmap already in the crop view by the given degrees, so 90 turns an
                // 800x600 image into 600x800, then reloads it so the crop frame is laid out on the
                // new image.
                int rotation = args.getInt(0);
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                Bitmap bitmap = cropImageView.getBitmap();
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                cropImageView.setImageToCrop(bitmap);
                break;
            }
            case COMMAND_IMAGE_CROP:{               //执行智能裁切
                // Crops only when the selected points form a valid shape; otherwise nothing is
                // emitted and script code receives no event.
                if (cropImageView.canRightCrop()){
                    Bitmap crop = cropImageView.crop();
                    CropResultModel model = new CropResultModel();
                    model.setBase64(Base64BitmapUtil.bitmapToBase64(crop));
                    model.setWidth(crop.getWidth());
                    model.setHeight(crop.getHeight());
                    // The event emitter is reached through the shared application context held in
                    // Config, not through this view's themed context.
                    ReactApplicationContext reactContext = Config.reactApplicationContext;
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("Crop_Result", JSONUtils.toJson(model));
                }
                break;
            }
            case COMMAND_IMAGE_PS:{                 //执行处理图片效果
                // Replaces the image to crop with a Base64-encoded bitmap sent from script code,
                // such as an image that was processed elsewhere.
                Bitmap bitmap = Base64BitmapUtil.base64ToBitmap(args.getString(0));
                cropImageView.setImageToCrop(bitmap);
                break;
            }
        }
    }

    /**
     * 计算压缩率
     */
    private int calculateSampleSize(BitmapFactory.Options options){
        // Picks a sample size so the larger side ends up near 1000 px: a 4000x3000 image gives
        // 4000/1000 = 4, while 1500x800 gives 1500/1000 = 1 and decodes at full size.
        // BitmapFactory rounds a value that is not a power of two down, so 3 acts as 2.
        int reqWidth = 1000;
        int reqHeight = 1000;
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        int sampleSize = 1;
        if (outHeight > reqHeight || outWidth > reqWidth){
            if (outHeight > outWidth){
                sampleSize = outHeight / reqHeight;
            }else {
                sampleSize = outWidth / reqWidth;
            }
        }
        if (sampleSize < 1){
            sampleSize = 1;
        }
        return sampleSize;
    }

    /**
     * 获取图片正确方向
     */
    private static int getOrientation(String path) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
            // Translates the EXIF orientation tag into clockwise degrees; a missing tag and the
            // flipped or transposed values fall to the default and give 0, meaning no rotation.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 旋转方法
     */
    public static Bitmap rotate(Bitmap bitmap, int rotation) {
        Matrix matrix = new Matrix();
        // For 90 and 270 degrees the returned bitmap has width and height swapped, and passing
        // true to createBitmap filters the resampled pixels.
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

}
