package com.velritec.scanner.model;

import java.util.List;

/**
 * The JSON that createMultiplePagePDF gets: one inner list of images a page.
 */
public class PdfPathModel {
    private List<List<PicInfoBean>> picInfo;

    public List<List<PicInfoBean>> getPicInfo() {
        return picInfo;
    }

    public static class PicInfoBean {
        private String filePath;
        private int width;
        private int height;

        public String getFilePath() {
            return filePath;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
