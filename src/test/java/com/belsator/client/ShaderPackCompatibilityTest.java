/*
 * Checks ShaderPackCompatibility.light on packed light (block in the low bits, sky shifted left
 * 16). Each part is clamped to 240, then moved toward 240 by the fraction, so block 0 at 0.5 gives
 * 120. A NaN or zero fraction returns the input unchanged, even when parts are out of range, and a
 * fraction of 2 gives full brightness.
 */
package com.belsator.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ShaderPackCompatibilityTest {
    private static int packed(int block, int sky) {
        return block | sky << 16;
    }

    @Test
    void lightBlendsEachClampedPartTowardFullBrightness() {
        assertEquals(packed(120, 240), ShaderPackCompatibility.light(packed(0, 240), 0.5F));
        int odd = packed(300, 500);
        assertEquals(odd, ShaderPackCompatibility.light(odd, Float.NaN));
        assertEquals(odd, ShaderPackCompatibility.light(odd, 0F));
        assertEquals(packed(240, 240), ShaderPackCompatibility.light(packed(0, 0), 2F));
        // 480 is clamped to 240 first; blending the raw value would give 360.
        assertEquals(packed(240, 120), ShaderPackCompatibility.light(packed(480, 0), 0.5F));
    }
}
