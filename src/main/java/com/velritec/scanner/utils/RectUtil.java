/*
 * Static helpers that change Android rectangles in place: grow or shrink a float rectangle about
 * its center, move a rectangle so its center turns about a point, and stretch one rectangle so a
 * second fits beneath it.
 */
package com.velritec.scanner.utils;

import android.graphics.Rect;
import android.graphics.RectF;

public class RectUtil {
    public static void scaleRect(RectF rect, float scale) {
        // The growth is split evenly over both sides, so the center stays put; for width 100 and
        // scale 1.2, deltaX is 20, and left and right each move 10.
        float deltaX = rect.width() * scale - rect.width();
        float deltaY = rect.height() * scale - rect.height();
        rect.left -= deltaX/2;
        rect.top -= deltaY/2;
        rect.right += deltaX/2;
        rect.bottom += deltaY/2;
    }

    public static void rotateRect(RectF rect, float originX, float originY, float degree) {
        float centerX = rect.centerX();
        float centerY = rect.centerY();
        float sin = (float) Math.sin(Math.toRadians(degree));
        float cos = (float) Math.cos(Math.toRadians(degree));
        // Rotates only the center about (originX, originY) and offsets by the difference, so width
        // and height stay the same; center (10,0), origin (0,0) and 90 degrees give deltaX -10 and
        // deltaY 10.
        float deltaX = (centerX - originX) * cos - (centerY - originY) * sin + originX - centerX;
        float deltaY = (centerX - originX) * sin + (centerY - originY) * cos + originY - centerY;
        rect.offset(deltaX, deltaY);
    }

    /**
     * 将矩阵2放到矩阵1的正下方
     * @param rect1     矩阵1
     * @param rect2     矩阵2
     * @param margin    间距
     */
    public static void rectAddV(RectF rect1, RectF rect2, int margin){
        if (rect1 == null){
            return;
        }
        if (rect2 == null){
            return;
        }
        float left = rect1.left;
        float top = rect1.top;
        float right = rect1.right;
        float bottom = rect1.bottom;
        // Width becomes the wider of the two, and bottom grows by margin plus rect2's height,
        // while rect2's position is ignored; rect1 (0,0,100,50), rect2 120 wide by 30 high and
        // margin 10 give (0,0,120,90).
        if (rect1.width() <= rect2.width()){
            right = (rect2.width() + left);
        }
        bottom = (bottom + (margin + rect2.height()));
        rect1.set(left, top, right, bottom);
    }

    /**
     * 将矩阵2放到矩阵1的正下方
     * @param rect1     矩阵1
     * @param rect2     矩阵2
     * @param margin    间距
     */
    public static void rectAddV(Rect rect1, Rect rect2, int margin){
        if (rect1 == null){
            return;
        }
        if (rect2 == null){
            return;
        }
        int left = rect1.left;
        int top = rect1.top;
        int right = rect1.right;
        int bottom = rect1.bottom;
        if (rect1.width() <= rect2.width()){
            right = (rect2.width() + left);
        }
        bottom += margin + rect2.height();
        rect1.set(left, top, right, bottom);
    }
}
