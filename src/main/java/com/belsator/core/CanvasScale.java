package com.belsator.core;

/** Canonical canvas fit scale and the asymmetric range exposed by its slider. */
public final class CanvasScale {
    public static final float MIN = 0.5F;
    public static final float FINE_MAX = 3F;
    public static final float MAX = 20F;
    public static final float FINE_PORTION = 0.5F;
    private CanvasScale() {}

    public static float clamp(float value) {
        // NaN and infinities fall back to 1, not to a bound.
        return Float.isFinite(value) ? Math.max(MIN, Math.min(MAX, value)) : 1F;
    }

    public static boolean isValid(float value) {
        // Above FINE_MAX only whole numbers are valid, matching what fromSlider can produce.
        return Float.isFinite(value) && value >= MIN && value <= MAX
                && (value <= FINE_MAX || value == Math.round(value));
    }

    /**
     * Maps a slider position in [0, 1] to a scale: the first portion covers the
     * fine range continuously, the rest steps through whole-number scales.
     */
    public static float fromSlider(float sliderValue) {
        // Out-of-range positions are clamped, and non-finite ones count as 0, which maps to MIN.
        float value = Float.isFinite(sliderValue)
                ? Math.max(0F, Math.min(1F, sliderValue)) : 0F;
        if (value <= FINE_PORTION) {
            // Slider 0.25 gives 0.5 + 2.5 * 0.25 / 0.5 = 1.75.
            return MIN + (FINE_MAX - MIN) * value / FINE_PORTION;
        }
        // Upper half snaps to whole scales: slider 0.75 gives 3 + round(17 * 0.5) = 3 + round(8.5)
        // = 12.
        return FINE_MAX + Math.round((MAX - FINE_MAX)
                * (value - FINE_PORTION) / (1F - FINE_PORTION));
    }

    public static float toSlider(float scale) {
        float value = clamp(scale);
        if (value <= FINE_MAX) {
            return FINE_PORTION * (value - MIN) / (FINE_MAX - MIN);
        }
        return FINE_PORTION + (1F - FINE_PORTION)
                * (value - FINE_MAX) / (MAX - FINE_MAX);
    }
}
