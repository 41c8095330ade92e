/*
 * Checks RectUtil's geometry with small worked rectangles, and ListUtil.isEmpty on null, empty and
 * one-element lists. Each RectUtil call changes the rectangle it is given, so the asserts read the
 * same object after the call.
 */
package com.velritec.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.RectF;

import com.velritec.scanner.utils.ListUtil;
import com.velritec.scanner.utils.RectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** RectUtil's geometry and ListUtil.isEmpty. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void scaleRectGrowsAboutTheCentre() {
        RectF rect = new RectF(10, 20, 20, 40);
        RectUtil.scaleRect(rect, 2);
        // The centre (15, 30) stays put, while the 10 x 20 size doubles to 20 x 40.
        assertEquals(new RectF(5, 10, 25, 50), rect);
    }

    @Test
    public void rotateRectTurnsTheCentreAboutTheOrigin() {
        RectF rect = new RectF(10, -1, 12, 1);
        // The centre (11, 0) turned 90 degrees about (0, 0) lands at (0, 11). The 2 x 2 size is
        // unchanged, so left is -1 and top is 10.
        RectUtil.rotateRect(rect, 0, 0, 90);
        assertEquals(-1, rect.left, 1e-4);
        assertEquals(10, rect.top, 1e-4);
        assertEquals(2, rect.width(), 1e-4);
    }

    @Test
    public void rectAddVPutsTheSecondUnderTheFirst() {
        RectF wider = new RectF(0, 0, 10, 10);
        RectUtil.rectAddV(wider, new RectF(0, 0, 30, 5), 2);
        // The height becomes 10 + 2 + 5 = 17, and the width becomes the larger of the two, 30.
        assertEquals(new RectF(0, 0, 30, 17), wider);
        RectF narrower = new RectF(0, 0, 10, 10);
        RectUtil.rectAddV(narrower, new RectF(0, 0, 4, 5), 2);
        // A narrower second rectangle leaves the width at 10.
        assertEquals(new RectF(0, 0, 10, 17), narrower);
        RectUtil.rectAddV(narrower, null, 2);
        // A null second rectangle leaves the first unchanged.
        assertEquals(new RectF(0, 0, 10, 17), narrower);

        Rect low = new Rect(0, 0, 10, 10);
        RectUtil.rectAddV(low, new Rect(0, 0, 30, 5), 2);
        assertEquals(new Rect(0, 0, 30, 17), low);
        Rect tall = new Rect(0, 0, 10, 10);
        RectUtil.rectAddV(tall, new Rect(0, 0, 4, 100), 2);
        // The Rect overload gives the same sum: 10 + 2 + 100 = 112.
        assertEquals(new Rect(0, 0, 10, 112), tall);
    }

    @Test
    public void isEmptyForNullAndNoElements() {
        // null counts as empty, so callers need no separate null check.
        assertTrue(ListUtil.isEmpty(null));
        assertTrue(ListUtil.isEmpty(Collections.emptyList()));
        assertFalse(ListUtil.isEmpty(Arrays.asList(1)));
    }
}
