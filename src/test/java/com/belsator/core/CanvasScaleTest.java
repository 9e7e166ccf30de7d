/*
 * Checks CanvasScale's slider mapping: 0.25 gives 1.75 and 0.75 gives 12, NaN and slider values
 * past the end fall to MIN and MAX, and toSlider undoes fromSlider. clamp turns NaN into 1 and
 * caps at 20, and isValid refuses 3.5 and 0.4 but accepts 4.
 */
package com.belsator.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CanvasScaleTest {
    @Test
    void sliderMapsFineRangeThenWholeScalesAndClampsOddInput() {
        assertEquals(1.75F, CanvasScale.fromSlider(0.25F), 1e-6F);
        assertEquals(12F, CanvasScale.fromSlider(0.75F));
        assertEquals(CanvasScale.MIN, CanvasScale.fromSlider(Float.NaN));
        assertEquals(CanvasScale.MAX, CanvasScale.fromSlider(2F));
        assertEquals(0.3F, CanvasScale.toSlider(CanvasScale.fromSlider(0.3F)), 1e-6F);

        assertEquals(1F, CanvasScale.clamp(Float.NaN));
        assertEquals(20F, CanvasScale.clamp(100F));

        assertFalse(CanvasScale.isValid(3.5F));
        assertTrue(CanvasScale.isValid(4F));
        assertFalse(CanvasScale.isValid(0.4F));
    }
}
