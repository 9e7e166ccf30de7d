/*
 * Checks that CanvasPicking.intersect hits a 100 × 100 image canvas at (0, 70, 0) facing yaw 0
 * only where a ray crosses its face. A ray along z hits at the centre, while rays parallel to the
 * face, starting past it, or just beside its edge return null.
 */
package com.belsator.client;

import static com.belsator.TestGame.MC;
import static org.junit.jupiter.api.Assertions.*;

import com.belsator.BelsaTor;
import com.belsator.entity.CanvasEntity;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CanvasPickingTest {
    @Test void theRayMustCrossTheScaledFaceInFrontOfTheEye() {
        CanvasEntity canvas = BelsaTor.CANVAS.get().create(MC.level);
        canvas.setImage(UUID.randomUUID(), UUID.randomUUID(), 100, 100);
        canvas.moveTo(0, 70, 0, 0, 0);
        assertEquals(new Vec3(0, 70, 0).toString(), CanvasPicking.intersect(canvas, new Vec3(0, 70, -3), new Vec3(0, 70, 3)).getLocation().toString());
        assertNull(CanvasPicking.intersect(canvas, new Vec3(-3, 70, 0), new Vec3(3, 70, 0)), "parallel");
        assertNull(CanvasPicking.intersect(canvas, new Vec3(0, 70, 1), new Vec3(0, 70, 3)), "behind the eye");
        // At scale 1 a ray at x 1.001 misses, and setTransformScale(2) widens the face enough for
        // the same ray to hit.
        assertNull(CanvasPicking.intersect(canvas, new Vec3(1.001, 70, -3), new Vec3(1.001, 70, 3)), "just outside");
        canvas.setTransformScale(2);
        assertNotNull(CanvasPicking.intersect(canvas, new Vec3(1.001, 70, -3), new Vec3(1.001, 70, 3)), "inside when scaled");
    }
}
