/*
 * Exposes a React Native native view for drawing on an image, adding and editing text, erasing,
 * undoing and saving, built on the PhotoEditor library. Each created view gets its own PhotoEditor
 * stored as its root view's tag, and receiveCommand reads it back from there, so commands reach
 * the editor of the view they target. Brush shape settings live in one builder field that the
 * brush, size, color and eraser commands replace or modify in turn. Saving writes the edited image
 * to a path given by script code and reports the outcome as an "Image_Draw_Result" device event.
 * The manager also listens to the editor and opens a text dialog when placed text is tapped.
 */
package com.velritec.scanner.view;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.velritec.scanner.MyActivityManager;
import com.velritec.scanner.contants.Config;
import com.velritec.scanner.draw.TextEditorDialogFragment;
import com.velritec.scanner.tool.Base64BitmapUtil;
import com.velritec.scanner.tool.JSONUtils;
import com.velritec.wrongbooker.R;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.SaveSettings;
import ja.burhanrashid52.photoeditor.TextStyleBuilder;
import ja.burhanrashid52.photoeditor.ViewType;
import ja.burhanrashid52.photoeditor.shape.ShapeBuilder;
import ja.burhanrashid52.photoeditor.shape.ShapeType;

import java.util.HashMap;
import java.util.Map;

public class ImageEditView extends SimpleViewManager<View> implements OnPhotoEditorListener {
    /**
     * Set by each createViewInstance call, so they describe the most recently created view;
     * context supplies resources and is used for the storage permission check.
     */
    private View rootView;
    private Context context;
    private static final String TAG = "ImageEditView";

    //标记变量
    private static final int COMMAND_SET_EDIT_IMAGE_BASE64          = 1;        //设置编辑图片
    private static final int COMMAND_SET_EDIT_IMAGE_PATH            = 2;        //设置编辑图片路径
    private static final int COMMAND_SET_BRUSH_DRAW                 = 3;        //开启/关闭画笔模式
    private static final int COMMAND_EDIT_TEXT                      = 4;        //编辑文字
    private static final int COMMAND_SET_SHAPE_SIZE                 = 5;        //设置画笔大小
    private static final int COMMAND_SET_SHAPE_COLOR                = 6;        //设置画笔颜色
    private static final int COMMAND_UN_DO                          = 7;        //撤销
    private static final int COMMAND_RE_DO                          = 8;        //重做
    private static final int COMMAND_SAVE                           = 9;        //保存图片
    private static final int COMMAND_SET_BRUSH_ERASER               = 11;        //橡皮擦


    /**
     * One builder shared by every view of this manager. A new one is made each time brush mode is
     * switched on, and the size, color and eraser commands build on it.
     */
    private ShapeBuilder mShapeBuilder = new ShapeBuilder();

    /**
     * @return 组件名，需与JS端注册的名字一致
     */
    @Override
    public String getName() {
        return "ImageEditView";
    }

    @Override
    protected View createViewInstance(@NonNull ThemedReactContext reactContext) {
        context = reactContext;
        rootView = LayoutInflater.from(reactContext).inflate(R.layout.image_edit, null);
        PhotoEditorView mPhotoEditorView = rootView.findViewById(R.id.photoEditorView);
        // Text added to this editor can be resized with a pinch gesture; the builder is given
        // Config.context rather than the themed context passed in.
        PhotoEditor mPhotoEditor = new PhotoEditor.Builder(Config.context, mPhotoEditorView)
                .setPinchTextScalable(true) // set flag to make text scalable when pinch
                .build();// build photo editor sdk
        // Brush mode starts on; loading an image through either set-image command turns it off
        // again until set_brush_draw enables it.
        mPhotoEditor.setBrushDrawingMode(true);
        mPhotoEditor.setOnPhotoEditorListener(this);
        // The tag is how receiveCommand and onEditTextChangeListener find this view's editor, so
        // putting anything else in the root's tag would break both.
        rootView.setTag(mPhotoEditor);
        return rootView;
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // Seven commands are built with MapBuilder.of and the other three are added with put to
        // the returned map; each name must match the string script code sends.
        Map<String, Integer> map = MapBuilder.of(
                "set_edit_image_base64",        COMMAND_SET_EDIT_IMAGE_BASE64,
                "set_edit_image_path",          COMMAND_SET_EDIT_IMAGE_PATH,
                "set_brush_draw",               COMMAND_SET_BRUSH_DRAW,
                "set_edit_text",                COMMAND_EDIT_TEXT,
                "set_shape_size",               COMMAND_SET_SHAPE_SIZE,
                "brush_undo",                   COMMAND_UN_DO,
                "brush_redo",                   COMMAND_RE_DO
        );
        map.put("set_shape_color",      COMMAND_SET_SHAPE_COLOR);
        map.put("save_edit_image",      COMMAND_SAVE);
        map.put("set_brush_eraser",      COMMAND_SET_BRUSH_ERASER);
        return map;
    }

    @Override
    public void receiveCommand(@NonNull View root, int commandId, @Nullable ReadableArray args) {
        PhotoEditorView photoEditorView = root.findViewById(R.id.photoEditorView);
        // Fetches the editor that createViewInstance attached to this root.
        PhotoEditor mPhotoEditor = (PhotoEditor) root.getTag();
        switch (commandId) {
            case COMMAND_SET_EDIT_IMAGE_BASE64:{
                String imageBase64 = args.getString(0);
                Log.i(TAG, "设置base64：" + imageBase64.length());
                // The decoded bitmap becomes the background image that brush strokes and text are
                // drawn over.
                Bitmap bitmap = Base64BitmapUtil.base64ToBitmap(imageBase64);
                photoEditorView.getSource().setImageBitmap(bitmap);
                mPhotoEditor.setBrushDrawingMode(false);
                break;
            }
            case COMMAND_SET_EDIT_IMAGE_PATH:{  //set image by path
                String picPath = args.getString(0);
                Log.i(TAG, "设置picPath：" + picPath);
                // Decodes the file at full resolution, unlike the crop view, which samples large
                // images down.
                Bitmap bitmap= BitmapFactory.decodeFile(picPath);
                photoEditorView.getSource().setImageBitmap(bitmap);
                mPhotoEditor.setBrushDrawingMode(false);
                break;
            }
            case COMMAND_SET_BRUSH_DRAW:{
                boolean brush = args.getBoolean(0);
                mPhotoEditor.setBrushDrawingMode(brush);
                Log.i(TAG, "开启/关闭画笔：" + brush);

                // Switching the brush on starts a fresh builder with the brush shape and the app's
                // primary dark color, so a size or color set earlier is dropped; switching it off
                // leaves the builder as it was.
                if (brush) {
                    mShapeBuilder = new ShapeBuilder();
                    mPhotoEditor.setShape(mShapeBuilder
                            .withShapeType(ShapeType.Brush.INSTANCE)
                            .withShapeColor(context.getResources().getColor(R.color.colorPrimaryDark)));
                }
                break;
            }
            case COMMAND_EDIT_TEXT: {   //text
                Log.i(TAG, "添加文字");
                // The dialog fragment is shown on the current activity, which must be an
                // AppCompatActivity; when there is no current activity the command only logs.
                AppCompatActivity activity = (AppCompatActivity) Config.reactApplicationContext.getCurrentActivity();
                if (activity != null) {
                    TextEditorDialogFragment
                            .show(activity)
                            .setOnTextEditorListener((text, colorCode) -> {
                                TextStyleBuilder styleBuilder = new TextStyleBuilder();
                                styleBuilder.withTextColor(colorCode);
                                mPhotoEditor.addText(text, styleBuilder);
                            });
                } else {
                    Log.i(TAG, "获取当前activity失败");
                }
                break;
            }
            // Turns on the eraser and then, having no break, falls through into the size case, so
            // the first argument also sets the eraser size.
            case COMMAND_SET_BRUSH_ERASER:             //橡皮擦，随后按参数设置大小
                mPhotoEditor.brushEraser();
            case COMMAND_SET_SHAPE_SIZE:{    //shape size
                // Applies the size to the shared builder and sets it as the editor's shape again,
                // keeping whatever type and color the builder already holds.
                int size = args.getInt(0);
                mPhotoEditor.setShape(mShapeBuilder
                        .withShapeSize(size));
                break;
            }
            case COMMAND_SET_SHAPE_COLOR:{   //shape color
                // The string is parsed by Color.parseColor, so forms like "#FF0000" or "red" are
                // accepted and an unparseable string throws IllegalArgumentException.
                String color = args.getString(0);
                mPhotoEditor.setShape(mShapeBuilder
                        .withShapeColor(Color.parseColor(color)));
                break;
            }
            case COMMAND_UN_DO:{                        //撤销
                mPhotoEditor.undo();
                break;
            }
            case COMMAND_RE_DO:{                        //重做
                mPhotoEditor.redo();
                break;
            }
            case COMMAND_SAVE:{                         //保存图片
                String saveFilePath = args.getString(0);
                Log.i(TAG, "保存图片地址：" + saveFilePath);
                saveImage(mPhotoEditor, saveFilePath);
                break;
            }
        }
    }

    private void saveImage(PhotoEditor mPhotoEditor, String saveImagePath){
        // Enables clearing of the added views and keeps transparent pixels in the saved file.
        SaveSettings saveSettings = new SaveSettings.Builder()
                .setClearViewsEnabled(true)
                .setTransparencyEnabled(true)
                .build();
        // Saving runs only with external storage write permission; without it no file is written
        // and no event is emitted, so script code gets no reply.
        boolean hasPermissions = ContextCompat.checkSelfPermission(context, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        Log.i(TAG, "权限" + hasPermissions);
        if (hasPermissions) {
            mPhotoEditor.saveAsFile(saveImagePath, saveSettings, new PhotoEditor.OnSaveListener() {
                @Override
                public void onSuccess(@NonNull String imagePath) {
                    Log.i("保存编辑图片", imagePath);
                    // Reads the saved file back to report its pixel width and height together with
                    // the path in the JSON payload.
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    Map<String, Object> result = new HashMap<>();
                    result.put("filePath", imagePath);
                    result.put("width", bitmap.getWidth());
                    result.put("height", bitmap.getHeight());
                    ReactApplicationContext reactContext = Config.reactApplicationContext;
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("Image_Draw_Result", JSONUtils.toJson(result));
                }

                @Override
                public void onFailure(@NonNull Exception exception) {
                    Log.i(TAG, "保存编辑图片失败:" + exception.getMessage());
                    ReactApplicationContext reactContext = Config.reactApplicationContext;
                    // A failure is reported through the same event name with a null payload, so
                    // listeners must check for null before parsing.
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("Image_Draw_Result", null);
                }
            });
        }
    }

    @Override
    public void onEditTextChangeListener(View rootView, String text, int colorCode) {
        // PhotoEditor calls this when placed text is tapped; the dialog opens on the current
        // activity prefilled with that text and its color.
        TextEditorDialogFragment editTextFragment = TextEditorDialogFragment.show(MyActivityManager.getInstance().getCurrentActivity(), text, colorCode);
        editTextFragment.setOnTextEditorListener((inputText, newColorCode) -> {
            TextStyleBuilder styleBuilder = new TextStyleBuilder();
            styleBuilder.withTextColor(newColorCode);
            // rootView is the tapped text; the PhotoEditor is the tag of the root view holding it.
            View holder = rootView;
            while (!(holder.getTag() instanceof PhotoEditor)) holder = (View) holder.getParent();
            // The climb stops at the first ancestor tagged in createViewInstance, so the edit goes
            // to the editor that owns the tapped text even with several views mounted.
            PhotoEditor photoEditor = (PhotoEditor) holder.getTag();
            photoEditor.editText(rootView, inputText, styleBuilder);
        });
    }

    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
        // This and the remaining editor callbacks only log; they change nothing in the view and
        // send nothing to script code.
        Log.d(TAG, "onAddViewListener() called with: viewType = [" + viewType + "], numberOfAddedViews = [" + numberOfAddedViews + "]");
    }

    @Override
    public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {
        Log.d(TAG, "onRemoveViewListener() called with: viewType = [" + viewType + "], numberOfAddedViews = [" + numberOfAddedViews + "]");
    }

    @Override
    public void onStartViewChangeListener(ViewType viewType) {
        Log.d(TAG, "onStartViewChangeListener() called with: viewType = [" + viewType + "]");
    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {
        Log.d(TAG, "onStopViewChangeListener() called with: viewType = [" + viewType + "]");
    }

    @Override
    public void onTouchSourceImage(MotionEvent event) {
        Log.d(TAG, "onTouchView() called with: event = [" + event + "]");
    }
}
