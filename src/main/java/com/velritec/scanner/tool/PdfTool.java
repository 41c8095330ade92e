/*
 * React Native module that writes PDF files with PdfBox. It can build a single page from a Base64
 * image, a JPEG file or one line of text, or build a multi-page document that lays out one to six
 * images per page. Each method creates a new PDDocument, adds pages, draws into each page through
 * its own PDPageContentStream, closes that stream, then saves to the given path and closes the
 * document. Only createMultiplePagePDF reports back, invoking its callback with the saved path or
 * null; the others just log IOExceptions. The constructor also publishes the React context through
 * a static field of Config.
 */
package com.velritec.scanner.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.velritec.scanner.contants.Config;
import com.velritec.scanner.model.PdfPathModel;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PdfTool extends ReactContextBaseJavaModule {

    private ReactApplicationContext context;
    /**
     * A4 size in PDF points (1/72 inch), matching PDRectangle.A4, used to scale images to the page
     * width.
     */
    private static float A4_Width = 595;
    private static float A4_Height = 842;

    public PdfTool(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
        // A static field, so it holds the context of the most recently constructed PdfTool for any
        // code that reads it.
        Config.reactApplicationContext = reactContext;
    }

    @ReactMethod
    public void createPDFWithBase64(String base64, float width, float height, String newPath) {
        //创建blank pdf
        PDDocument document = new PDDocument();
        //页面
        PDPage myPage = new PDPage(PDRectangle.A4);
        //添加到document文档中.
        document.addPage(myPage);
        try {
            // 写入内容
            PDPageContentStream contentStream = new PDPageContentStream(document, myPage);
            //Base64解码成Byte数组
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // Base64.DEFAULT decoding accepts line breaks in the input; the decoded bytes must be
            // an image format that BitmapFactory understands.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // The aspect ratio comes from the decoded image itself; for example, 2000x1000 gives a
            // ratio of 2, a drawn height of 297.5 points and a bottom edge at 272.25.
            float ratio = (float) bitmap.getWidth() / bitmap.getHeight();

            // JPEGFactory re-encodes the Bitmap as JPEG data inside the PDF, whatever format the
            // Base64 source had.
            PDImageXObject imageXObject = JPEGFactory.createFromImage(document, bitmap);
            // The image keeps its own aspect ratio at A4 width, shifted 10 points right and
            // centred vertically on the A4 page.
            float dstHeight = A4_Width / ratio;
            contentStream.drawImage(imageXObject, 10, (A4_Height - dstHeight) / 2, A4_Width, dstHeight);
            //关闭流
            contentStream.close();
            //保存document对象到newPath
            document.save(newPath);
            //关闭document对象
            document.close();
        } catch (IOException e) {
            Log.e("创建PDF 异常", "Exception thrown while creating PDF", e);
        }
    }

    @ReactMethod
    public void createPDFWithPath(String imagePath, float width, float height, String newPath) {
        //创建blank pdf
        PDDocument document = new PDDocument();
        //页面
        PDPage myPage = new PDPage(PDRectangle.A4);
        //添加到document文档中.
        document.addPage(myPage);
        try {
            // 写入内容
            PDPageContentStream contentStream = new PDPageContentStream(document, myPage);

            File file = new File(imagePath);
            FileInputStream fileInputStream = new FileInputStream(file);
            // createFromStream embeds the bytes as JPEG data and reads the stream in full, so it
            // can be closed before drawing.
            PDImageXObject imageXObject = JPEGFactory.createFromStream(document, fileInputStream);
            fileInputStream.close();

            //等比例
            float ratio = width / height;
            // The ratio comes from the width and height arguments, not from the file; for
            // 1080x1920 it is 0.5625, so the image is drawn 595 points wide and about 1057.8 tall
            // at an offset of about -107.9, running past the top and bottom of the page by equal
            // amounts.
            float dstWidth = A4_Width;
            float dstHeight = A4_Width / ratio;
            float offset = (A4_Height - dstHeight) / 2;
            contentStream.drawImage(imageXObject, 0, offset, dstWidth, dstHeight);
            //关闭流
            contentStream.close();
            //保存document对象到newPath
            document.save(newPath);
            //关闭document对象
            document.close();
        } catch (IOException e) {
            Log.e("创建PDF 异常", "Exception thrown while creating PDF", e);
        }
    }

    @ReactMethod
    public void createPDFWithText(String text, String pdfResultPath) {
        //创建blank pdf
        PDDocument document = new PDDocument();
        //页面
        PDPage myPage = new PDPage();
        //添加到document文档中.
        document.addPage(myPage);

        try {
            // 写入内容
            PDPageContentStream contentStream = new PDPageContentStream(document, myPage);

            //写入文字+设置字体 大小=16
            contentStream.beginText();
            //设置着色
            contentStream.setNonStrokingColor(0, 0, 0);

            // The font is read from the app's assets; loading it with embedSubset true embeds only
            // the glyphs the document uses.
            InputStream fontStream = context.getAssets().open("fonts/PingFang-SC-Medium.TTF");
            //加载中文字库
            PDFont font = PDType0Font.load(document, fontStream, true);
            // A default PDPage is US Letter (612x792 points), and the text origin 100,700 is
            // measured from the bottom-left corner, so the line starts near the top-left.
            contentStream.setFont(font, 16);

            //选择位置 X轴,Y轴
            contentStream.newLineAtOffset(100, 700);
            //显示的文本
            contentStream.showText(text);
            //结束拼接字符串
            contentStream.endText();
            //关闭流
            contentStream.close();
            //保存document对象到resultPath
            document.save(pdfResultPath);
            //关闭document对象
            document.close();
        } catch (IOException | IllegalArgumentException e) {
            // showText refuses a line break or a character that the font has no glyph for.
            Log.e("创建PDF 异常", "Exception thrown while creating PDF", e);
        }
    }

    /**
     * 创建多页PDF
     * @param pdfType           排版类型
     * @param stringPath        转JSONArray 的字符串
     * @param savePath          保存路径
     * @param completeCallback  回调
     */
    @ReactMethod
    public void createMultiplePagePDF(int pdfType, String stringPath, String savePath,final Callback completeCallback) {
        // Despite its name, stringPath is JSON; after parsing, getPicInfo returns one inner list
        // per page, and each entry gives an image file path and its pixel width and height.
        Log.i("地址",stringPath);
        PdfPathModel model = JSONUtils.jsonToBean(stringPath,PdfPathModel.class);

        Log.i("地址",model.getPicInfo().size() + "");

        PDDocument document = new PDDocument();

        try{
            // One PDF page is created per inner list, and j, an image's index within that list,
            // picks its slot in the layouts below.
            for (int i = 0; i < model.getPicInfo().size(); i++) {
                PDPage page = new PDPage();
                document.addPage(page);
                PDPageContentStream contentStream = new PDPageContentStream(document, page);

                List<PdfPathModel.PicInfoBean> pageItems = model.getPicInfo().get(i);

                // A default PDPage has the US Letter media box, so these are 612 and 792 points.
                float pageWidth = page.getBBox().getWidth();
                float pageHeight = page.getBBox().getHeight();

                for (int j = 0; j < pageItems.size(); j++) {
                    PdfPathModel.PicInfoBean picInfoBean = pageItems.get(j);
                    // decodeFile loads the file into a Bitmap, which JPEGFactory then encodes as
                    // JPEG inside the document.
                    final PDImageXObject imageXObject = JPEGFactory.createFromImage(document,BitmapFactory.decodeFile(picInfoBean.getFilePath()));

                    //宽高比
                    float ratio = (float)picInfoBean.getWidth() / picInfoBean.getHeight();

                    // Positions and sizes are in points with the origin at the page's bottom-left;
                    // any pdfType other than 0 to 6 leaves all four values at 0.
                    float startX = 0;
                    float startY = 0;
                    float dstWidth = 0;
                    float dstHeight = 0;

                    // pdfType picks the layout: 0 is one image per page, 1 two stacked, 2 two side
                    // by side, 3 three stacked, 4 a 2x2 grid, 5 three columns by two rows, and 6
                    // two columns by three rows.
                    switch (pdfType) {
                        case 0:{
                            //一页一图，根据宽高比例设置值
                            if (pageWidth/pageHeight > ratio){
                                dstHeight = pageHeight - 20;
                                dstWidth = dstHeight * ratio;
                            }else{
                                dstWidth = pageWidth -20;
                                dstHeight = dstWidth / ratio;
                            }
                            startX = (pageWidth - dstWidth) / 2;
                            startY = (pageHeight - dstHeight) / 2;
                            contentStream.drawImage(imageXObject, startX, startY , dstWidth, dstHeight);
                        } break;
                        case 1:{
                            //一页两图，上下排列
                            if (pageWidth/(pageHeight/2) > ratio){
                                dstHeight = (pageHeight/2) - 25;
                                dstWidth = dstHeight * ratio;
                            }else{
                                dstWidth = pageWidth -20;
                                dstHeight = dstWidth / ratio;
                            }

                            Log.i("绘制宽高",dstWidth+ "  " + dstHeight);
                            startX = (pageWidth - dstWidth) / 2;
                            // Because PDF y grows upwards, j = 0 sits at y 10 near the bottom and
                            // j = 1 at y 406 in the upper half.
                            startY =  (pageHeight/2)  * j + 10;
                        } break;
                        case 2:{
                            //一页两图，左右排列
                            dstHeight = pageHeight - 20;
                            dstWidth = dstHeight * ratio;
                            int time = 2;
                            // Shrinks the height in 20-point steps from 772 until the width fits
                            // half the page less 15, which is at most 291; for a ratio of 0.75
                            // this happens at 792 - 20*21 = 372, width 279.
                            while (dstWidth > (pageWidth/2) - 15){
                                dstHeight = pageHeight - 20 * time;
                                dstWidth = dstHeight * ratio;
                                time ++;
                            }

                            Log.i("绘制宽高",dstWidth+ "  " + dstHeight);
                            // j = 0 starts at x 10 and j = 1 at x 316, both with their bottom edge
                            // at y 10.
                            startX = (pageWidth/2) * j + 10;
                            startY = 10;
                        } break;
                        case 3:{
                           //一页三图
                           float lHeight = pageHeight / 3;
                           int time = 2;
                           dstHeight = lHeight - 15;
                           dstWidth = dstHeight * ratio;
                           // The height starts at a third of the page less 15 (249) and shrinks
                           // until the width fits within 592; for a ratio of 3 it stops at time 5,
                           // with a height of 189 and a width of 567.
                           while (dstWidth > pageWidth - 20){
                                dstHeight = lHeight - 15 * time;
                                dstWidth = dstHeight * ratio;
                                time ++;
                            }
                            startX = (pageWidth - dstWidth) / 2;
                            // Rows are a third of the page apart, and j = 0 is the lowest, at y
                            // 10.
                            startY = j * (pageHeight/3) + 10;
                        } break;
                        case 4:{
                            //一页四图
                            float lHeight = pageHeight / 2;
                            int time = 2;
                            dstHeight = lHeight - 15;
                            dstWidth = dstHeight * ratio;
                            while (dstWidth > (pageWidth/2) - 15){
                                dstHeight = lHeight - 15 * time;
                                dstWidth = dstHeight * ratio;
                                time ++;
                            }
                            // j % 2 gives the column and the integer j / 2 gives the row, each
                            // image centred in its half-width cell; j = 3 lands in column 1, row
                            // 1, at y 396.
                            startX = j % 2 * (pageWidth/2)  + (pageWidth/2 - dstWidth)/2;
                            startY = j / 2 * (pageHeight/2);
                        } break;
                        case 5:{
                            //一页六图
                            float lHeight = pageHeight / 2;
                            int time = 2;
                            dstHeight = lHeight - 30;
                            dstWidth = dstHeight * ratio;
                            // Each of the three columns limits the width to a third of the page
                            // less 15, 189 points, starting from a height of 396 - 30 = 366.
                            while (dstWidth > (pageWidth/3) - 15){
                                dstHeight = lHeight - 20 * time;
                                dstWidth = dstHeight * ratio;
                                time ++;
                            }
                            // Three cells per row: j = 4 is column 1, row 1, so x is 204 plus half
                            // the cell's spare width and y is 396.
                            startX = j % 3 * (pageWidth/3) + (pageWidth/3 - dstWidth)/2;
                            startY = j / 3 * (pageHeight/2) ;

                        } break;
                        case 6:{
                            float lHeight = pageHeight / 3;
                            float margin = 40;
                            dstHeight = lHeight - margin;
                            dstWidth = dstHeight * ratio;
                            // Here the margin grows by 40 on each pass, so the height steps
                            // through 224, 184, 144 and so on until the width is at most 291.
                            while (dstWidth > (pageWidth/2) - 15){
                                margin += 40;
                                dstHeight = lHeight - margin;
                                dstWidth = dstHeight * ratio;
                            }

                            startX = j % 2 * (pageWidth/2) + (pageWidth/2 - dstWidth)/2;
                            startY = j / 2 * (pageHeight/3) ;
                        } break;
                    }
                    contentStream.drawImage(imageXObject, startX, startY , dstWidth, dstHeight);
                }
                // Each page's stream is closed before the next page starts and before save, so its
                // drawing commands are written into that page.
                contentStream.close();
            }
            //保存document对象到resultPath
            document.save(savePath);
            //关闭document对象
            document.close();
            // The callback gets the saved path on success; an IOException in the loop or in save
            // instead logs the error and passes null.
            completeCallback.invoke(savePath);
        }catch (IOException e) {
            Log.e("创建PDF 异常", "Exception thrown while creating PDF", e);
            completeCallback.invoke((Object) null);
        }
    }

    @Override
    public String getName() {
        // Name that JavaScript uses to reach this module through React Native's NativeModules.
        return "PdfTool";
    }
}
