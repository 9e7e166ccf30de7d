/*
 * Tests how CanvasEntity.load fills its fields from NBT. An empty tag is expected to give scale 1,
 * emission 1 and a width of 0.0001. Out-of-range values are expected to be pulled in: NaN width
 * and height 5 both read as 2, scale 100 as 20, roll -500 as -180, and emission 3 as 1. Even a
 * server at permission level 4 may not edit a canvas with no owner.
 */
package com.belsator.entity;

import static com.belsator.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belsator.BelsaTor;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class CanvasEntityTest {
    @Test void savedDataIsReadWithDefaultsAndClampsAndAnUnownedCanvasIsEditedByNoOne() {
        CanvasEntity canvas = BelsaTor.CANVAS.get().create(server().serverLevel());
        canvas.load(new CompoundTag());
        assertEquals(1F, canvas.getTransformScale());
        assertEquals(1F, canvas.getEmissionStrength());
        assertEquals(0.0001F, canvas.getCanvasWidth());
        // The level is raised on the shared test server, so the finally block puts it back to 0
        // even when the assertion fails.
        server().permissionLevel = 4;
        try {
            assertFalse(canvas.mayEdit(server()));
        } finally {
            server().permissionLevel = 0;
        }
        CompoundTag tag = new CompoundTag();
        tag.putFloat("CanvasWidth", Float.NaN);
        tag.putFloat("CanvasHeight", 5);
        tag.putFloat("Scale", 100);
        tag.putFloat("Roll", -500);
        // Written as an int first; the later float put under the same key replaces it on the same
        // tag.
        tag.putInt("EmissionStrength", 0);
        canvas.load(tag);
        assertEquals(2F, canvas.getCanvasWidth());
        assertEquals(2F, canvas.getCanvasHeight());
        assertEquals(20F, canvas.getTransformScale());
        assertEquals(-180F, canvas.getTransformRoll());
        assertEquals(0F, canvas.getEmissionStrength());
        tag.putFloat("EmissionStrength", 3);
        canvas.load(tag);
        assertEquals(1F, canvas.getEmissionStrength());
    }
}
