/*
 * Native module that exposes image filters to React Native. Each @ReactMethod reads an image file
 * with imread, runs one OpenCV pipeline on it, and hands the resulting Mat to callBackResult,
 * which converts it to an RGBA Bitmap, releases it and passes a Base64 string to the JavaScript
 * callback. blackWhite chains enhanceDocument and colorThresh, while removeShadow chains
 * ReduceBackGroundAlgorithm, ImageSharp and ColorGradation. No per-call state is kept in fields;
 * the static constants only tune the black-and-white pipeline.
 */
package com.velritec.scanner.tool;

import android.graphics.Bitmap;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class OpenCVTool extends ReactContextBaseJavaModule {
    private ReactApplicationContext context;
    /**
     * Gain for the contrast step of enhanceDocument; convertTo saturates, so with 1.5 a level of
     * 100 becomes 150 and 200 becomes 255.
     */
    private static final double colorGain = 1.5;
    private static final double colorBias = 0;
    /**
     * Minimum brightest-channel value a pixel needs in colorThresh to keep its colour instead of
     * turning black.
     */
    private static final int colorThresh = 110;
    private static String TAG = "OpenCVTool";

    public OpenCVTool(ReactApplicationContext reactContext) {
        this.context = reactContext;
    }

    /**
     * 智能黑白模式
     */
    @ReactMethod
    public void blackWhite(String originImgPath, Callback successCallback) {

        //1.读取原图
        Mat mat = Imgcodecs.imread(originImgPath);

        //2.拷贝一个图
        Mat enhanced = new Mat(mat.size(), CvType.CV_8UC4);
        // copyTo reallocates the destination to the source's size and type, so enhanced ends up
        // with imread's three BGR channels, not the four requested above; colorThresh relies on
        // that three-bytes-per-pixel layout.
        mat.copyTo(enhanced);
        //3.释放之前的mat
        mat.release();

        // enhanceDocument edits enhanced in place, and callBackResult then releases it, so it must
        // not be used after this point.
        enhanceDocument(enhanced);
        callBackResult(enhanced, successCallback);
    }

    /**
     * 智能黑白
     */
    private void enhanceDocument(Mat enhanced) {
        //1.调整亮度饱和度 colorGain >1 增亮  <1 降低
        enhanced.convertTo(enhanced, -1, colorGain, colorBias);

        //2.创建一个图
        Mat grayImg = new Mat(enhanced.size(), CvType.CV_8UC1);

        //3.BGR转灰度
        Imgproc.cvtColor(enhanced, grayImg, Imgproc.COLOR_BGR2GRAY);

        //4.创建一个图
        Mat bgrImg = new Mat(enhanced.size(), CvType.CV_8UC3);

        //5.拷贝一下图片
        enhanced.copyTo(bgrImg);

        //6. 黑白梯度  dst-输出图像 其大小和通道数与src相同  maxValue-满足条件的像素点的最大值。
        //adaptiveMethod-自适应阈值算法。使用 ADAPTIVE_THRESH_MEAN_C 或 ADAPTIVE_THRESH_GAUSSIAN_C 两个转换.
        //thresholdType--阈值类型。必须是 THRESH_BINARY 或者 THRESH_BINARY_INV 。
        //blockSize--计算阈值的像素邻域大小
        //c --   与算法有关的参数
        Imgproc.adaptiveThreshold(grayImg, grayImg, 255,
                Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY_INV, 15, 15);


        // grayImg now holds 255 where a grey pixel is at least 15 levels below the mean of its
        // 15x15 neighbourhood, and 0 elsewhere; painting enhanced white first means only those
        // masked pixels get colour back at the next step.
        enhanced.setTo(new Scalar(255, 255, 255));

        // Copies the contrast-boosted colour only where the mask is non-zero, so a dark stroke
        // pixel keeps its BGR value while a paper pixel stays 255,255,255.
        bgrImg.copyTo(enhanced, grayImg);

        bgrImg.release();
        grayImg.release();

        // Runs after the masking, so only the remaining non-white stroke pixels are recoloured.
        colorThresh(enhanced, colorThresh);
    }


    /**
     * 智能黑白模式
     */
    private void colorThresh(Mat img, int colorThresh) {
        // Reads the whole BGR buffer into a Java array, edits it, and writes it back with put; the
        // loop assumes three 8-bit channels stored continuously.
        Size mSize = img.size();
        //按每个像素3个通道计算数组长度
        int length = (int) (mSize.height * mSize.width) * 3;
        byte[] tempArr = new byte[length];
        //将mat中的 数据传入
        img.get(0, 0, tempArr);

        // Bytes are in BGR order, so i indexes blue; & 0xFF turns Java's signed bytes into 0..255.
        // A pixel whose blue is 255 is skipped as background, keeping the white from
        // enhanceDocument.
        for (int i = 0; i < tempArr.length; i += 3) {
            // 只处理非纯白的像素
            if ((tempArr[i] & 0xFF) != 255) {
                // 获取每个像素点中，RGB中的最大值
                double channelMax = Math.max(
                        (tempArr[i] & 0xFF),
                        Math.max(
                                (tempArr[i + 1] & 0xFF),
                                (tempArr[i + 2] & 0xFF)
                        )
                );
                //每个像素点的R G B均值
                double average = ((tempArr[i] & 0xFF) + (tempArr[i + 1] & 0xFF) + (tempArr[i + 2] & 0xFF)) / 3.0;
                // Colourful pixels, both bright and far from grey, are stretched so their
                // brightest channel reaches 255, and all others become black. Example: BGR
                // 200,100,50 has max 200 > 110 and mean 116.7 < 160, so it becomes 255,127,63;
                // 200,190,180 has mean 190 >= 160 and turns black, as does 90,90,90 because 90 <=
                // 110.
                if ( (channelMax > colorThresh) && average < 0.8 * channelMax) {
                    // The double is at most 255 and is narrowed to byte, so 255 is stored as -1,
                    // which reads back as 255 through & 0xFF.
                    tempArr[i] = (byte) ((tempArr[i] & 0xFF) * 255.0 / channelMax);
                    tempArr[i + 1] = (byte) ((tempArr[i + 1] & 0xFF) * 255.0 / channelMax);
                    tempArr[i + 2] = (byte) ((tempArr[i + 2] & 0xFF) * 255.0 / channelMax);
                } else {
                    tempArr[i + 2] = 0;
                    tempArr[i + 1] = 0;
                    tempArr[i] = 0;
                }
            }
        }
        img.put(0, 0, tempArr);
    }


    /**
     * 灰度模式
     */
    @ReactMethod
    public void gray(String originImgPath, Callback successCallback) {
        Mat mat = Imgcodecs.imread(originImgPath);
        Mat gray = new Mat();
        // imread yields three BGR channels, so this single-channel result makes callBackResult
        // take its grey-to-RGBA branch.
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_BGR2GRAY, 0);
        mat.release();
        callBackResult(gray, successCallback);
    }

    /**
     * 去阴影模式：闭运算估计背景，与灰度图相减后反色并标准化
     */
    @ReactMethod
    public void shadow(String originImgPath, Callback successCallback) {
        Mat mat = Imgcodecs.imread(originImgPath);
        Mat gray = new Mat();
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_BGR2GRAY);
        mat.release();
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(11, 11));
        Mat dilated = new Mat();
        // Dilation followed by erosion with the same 11x11 rectangle is a morphological closing:
        // dark marks narrower than about 11 pixels are filled in with the surrounding brightness,
        // which leaves an estimate of the background and its shadows.
        Imgproc.morphologyEx(gray, dilated, Imgproc.MORPH_DILATE, kernel, new Point(-1, -1), 1);
        Mat eroded = new Mat();
        Imgproc.morphologyEx(dilated, eroded, Imgproc.MORPH_ERODE, kernel, new Point(-1, -1), 1);
        Mat diff = new Mat();
        // Saturating 8-bit subtraction: background gives about 0, while a text pixel of 60 on an
        // estimated background of 180 gives 120; pixels brighter than the estimate clamp to 0.
        Core.subtract(eroded, gray, diff);
        Mat inverted = new Mat();
        Core.bitwise_not(diff, inverted);
        Mat normalized = new Mat();
        // After the inversion the background sits near 255 and text lower; min-max normalisation
        // stretches the darkest pixel to 0 and the brightest to 200, so the output never exceeds
        // 200.
        Core.normalize(inverted, normalized, 0, 200, Core.NORM_MINMAX);
        callBackResult(normalized, successCallback);
    }

    /**
     * 去阴影模式：除以背景估计后调整色阶
     */
    @ReactMethod
    public void removeShadow(String originImgPath, Callback successCallback) {
        Mat mat = Imgcodecs.imread(originImgPath);
        Mat gray = new Mat();
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_BGR2GRAY);
        mat.release();
        // The division in ReduceBackGroundAlgorithm needs floating point values.
        gray.convertTo(gray, CvType.CV_32FC1);
        // ReduceBackGroundAlgorithm yields an 8-bit image with paper near 255, and ColorGradation
        // then maps the 120..255 range onto 0..255.
        callBackResult(ColorGradation(ReduceBackGroundAlgorithm(gray, 1)), successCallback);
    }

    /**
     * 锐化处理
     */
    @ReactMethod
    public void sharpen(String originImgPath, Callback successCallback) {
        //1.读取原图
        Mat mat = Imgcodecs.imread(originImgPath);
        //2.拷贝一个图片
        Mat enhanced = new Mat();
        //3.BGR转灰度
        Imgproc.cvtColor(mat, enhanced, Imgproc.COLOR_BGR2GRAY);
        mat.release();
        //4.局部锐化 使图像更加锐利 清晰
        //filter 过滤器 参数：kernel 一个卷积核
        Mat kernel = new Mat(3, 3, CvType.CV_32FC1);
        kernel.put(0, 0, new float[]{
                0.0f, -1.0f, 0.0f,
                -1.0f, 5.0f, -1.0f,
                0.0f, -1.0f, 0.0f});
        // The kernel weights sum to 1, so flat areas keep their value while a pixel brighter than
        // its four neighbours is pushed further up; depth -1 keeps 8-bit output clamped to 0..255.
        Imgproc.filter2D(enhanced, enhanced, -1, kernel, new Point(-1, -1));
        callBackResult(enhanced, successCallback);
    }

    /**
     * 彩色模式  各通道放大1.2倍
     */
    @ReactMethod
    public void colorful(String originImgPath, Callback successCallback) {
        Mat mat = Imgcodecs.imread(originImgPath);
        Mat enhancer = new Mat();
        Scalar scalar = new Scalar(1.2f, 1.2f, 1.2f);
        // Each of the three channels is scaled with saturation: 100 becomes 120, and 220 becomes
        // 255 instead of 264.
        Core.multiply(mat, scalar, enhancer);
        mat.release();
        callBackResult(enhancer, successCallback);
    }

    /**
     * 亮型模式
     */
    @ReactMethod
    public void bright(String originImgPath, Callback successCallback) {
        Mat mat = Imgcodecs.imread(originImgPath);
        Mat brightMat = new Mat(mat.rows(), mat.cols(), mat.type());
        // Adds 50 to every channel with saturation, so 100 becomes 150 and 230 becomes 255; the
        // alpha of 1.0 leaves contrast unchanged.
        mat.convertTo(brightMat, -1, 1.0, 50);
        mat.release();
        callBackResult(brightMat, successCallback);
    }

    /**
     * 结果回调
     */
    private void callBackResult(Mat enhanced, Callback successCallback) {
        Mat rgbaMat = new Mat();
        // imread data is BGR, while a Bitmap expects RGBA byte order, so the channels are
        // reordered before copying. A one-channel result is expanded from grey.
        Imgproc.cvtColor(enhanced, rgbaMat, enhanced.channels() == 1 ? Imgproc.COLOR_GRAY2RGBA : Imgproc.COLOR_BGR2RGBA);
        // matToBitmap needs a bitmap of the same width and height as the Mat, and RGBA input for
        // ARGB_8888.
        Bitmap bmp = Bitmap.createBitmap(enhanced.cols(), enhanced.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(rgbaMat, bmp);
        //释放mat
        rgbaMat.release();
        // Releasing enhanced here means every caller hands over ownership of the Mat it passes in.
        enhanced.release();
        successCallback.invoke(Base64BitmapUtil.bitmapToBase64(bmp));
    }

    /**
     * 色阶调整
     */
    private Mat ColorGradation(Mat originMat) {
        //转换为浮点类型
        originMat.convertTo(originMat, CvType.CV_32FC1);
        Mat shiftedMat = new Mat();
        // Worked levels: (v - 120) * 255 / 135 maps 120 to 0, 187.5 to 127.5 and 255 to 255;
        // values below 120 go negative and are clamped to 0 by the 8-bit conversion.
        Core.subtract(originMat, new Scalar(120), shiftedMat);
        Mat gradationMat = new Mat();
        shiftedMat.convertTo(gradationMat, CvType.CV_32FC1, 255.0 / 135);
        Mat gradationBorderMat = new Mat();
        gradationMat.convertTo(gradationBorderMat, CvType.CV_8UC1);
        return gradationBorderMat;
    }

    /**
     * 去背景算法
     *
     * @param originMat 原始图片
     * @param lightType 亮度等级
     * @return 处理去背景的图片
     */
    private Mat ReduceBackGroundAlgorithm(Mat originMat, int lightType) {
        Mat blurredMat = new Mat();
        Mat dividedMat = new Mat();
        Mat backGroundMat = new Mat();
        if (lightType == 1) {
            // lightType 1 estimates the background with a 31x31 Gaussian; any other value uses a
            // wider 101x101 box blur.
            Imgproc.GaussianBlur(originMat, blurredMat, new Size(31, 31), 0, 0, Core.BORDER_DEFAULT);
        } else {
            Imgproc.blur(originMat, blurredMat, new Size(101, 101));
        }

        // Dividing each pixel by its local background gives about 1.0 on paper whatever the
        // shadow, and less on ink, e.g. 90 over a background of 180 gives 0.5; this needs the
        // float input that removeShadow prepares.
        Core.divide(originMat, blurredMat, dividedMat);
        //锐化
        Mat sharpMat = ImageSharp(dividedMat, 101);
        //转换为8位单通道
        sharpMat.convertTo(backGroundMat, CvType.CV_8UC1, 255);
        return backGroundMat;
    }

    /**
     * 锐化
     */
    private Mat ImageSharp(Mat mat, int num) {
        Mat imageSharp = new Mat();
        Mat blurredMat = new Mat();
        Imgproc.GaussianBlur(mat, blurredMat, new Size(7, 7), 3, 3, Core.BORDER_DEFAULT);
        Mat detailMat = new Mat();
        Core.subtract(mat, blurredMat, detailMat);
        // Unsharp mask: result = mat + (num / 100) * (mat - blurred). With num 101, a pixel of 0.6
        // over a blurred 0.8 becomes 0.6 - 0.202 = 0.398.
        Core.addWeighted(mat, 1, detailMat, (float) num / 100, 0, imageSharp);
        return imageSharp;
    }


    @Override
    public String getName() {
        // Name under which React Native exposes this module to JavaScript.
        return "OpenCVTool";
    }
}
