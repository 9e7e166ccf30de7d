/*
 * Finds which canvas, if any, the camera ray hits by testing it against each canvas's rotated,
 * scaled rectangle rather than its box hitbox, and takes over wand clicks that land on one. A hit
 * replaces the client's crosshair target and sends an edit or remove message to the server. If
 * vanilla had targeted a canvas the precise test missed, a canvas-free target is swapped in and
 * the click falls through to normal handling.
 */
package com.belsator.client;

import com.belsator.BelsaTor;
import com.belsator.entity.CanvasEntity;
import com.belsator.network.Message;
import com.belsator.network.Network;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Precise client picking for canvases. Blocks and other entities are still found with a vanilla-style ray trace;
 * only canvases can become newly selectable.
 */
@EventBusSubscriber(modid = BelsaTor.MOD_ID, value = Dist.CLIENT)
public final class CanvasPicking {
    private CanvasPicking() {}

    /** A click that lands on a canvas is taken here and the hand swings. */
    @SubscribeEvent public static void click(InputEvent.InteractionKeyMappingTriggered event) {
        if ((event.isUseItem() || event.isAttack()) && handle(Minecraft.getInstance(), event.getHand(), event.isAttack())) { event.setCanceled(true); event.setSwingHand(true); }
    }

    public static EntityHitResult pick(Minecraft mc) {
        Entity camera = mc.getCameraEntity();
        if (mc.level == null || mc.player == null || camera == null) return null;
        double entityReach = entityReach(mc);
        if (!Double.isFinite(entityReach) || entityReach <= 0) return null;
        Vec3 eye = camera.getEyePosition(1F);
        Vec3 end = eye.add(camera.getViewVector(1F).scale(entityReach));
        // Distances are compared squared; the limit starts at full entity reach and shrinks to any
        // nearer block or entity, so canvases behind them are ignored.
        double bestDistance = entityReach * entityReach;
        HitResult occluder = camera.pick(entityReach, 1F, false);
        if (occluder.getType() != HitResult.Type.MISS) bestDistance = Math.min(bestDistance, eye.distanceToSqr(occluder.getLocation()));
        HitResult matchingVanilla = fallbackTarget(mc);
        if (matchingVanilla.getType() != HitResult.Type.MISS) bestDistance = Math.min(bestDistance, eye.distanceToSqr(matchingVanilla.getLocation()));

        EntityHitResult best = null;
        // The wide margin catches canvases whose scaled image reaches the ray even though their
        // fixed-size hitbox lies well away from it.
        AABB search = new AABB(eye, end).inflate(40D);
        for (CanvasEntity canvas : mc.level.getEntitiesOfClass(CanvasEntity.class, search, e -> !e.isRemoved())) {
            EntityHitResult hit = intersect(canvas, eye, end);
            if (hit == null) continue;
            double distance = eye.distanceToSqr(hit.getLocation());
            // At equal distance the first canvas wins over the nearest block or entity.
            if (distance <= bestDistance && (best == null || distance < bestDistance)) { best = hit; bestDistance = distance; }
        }
        return best;
    }

    public static EntityHitResult intersect(CanvasEntity canvas, Vec3 eye, Vec3 end) {
        // Moves the ray into the canvas's own frame, where the image lies in the z = 0 plane
        // centred on the origin: subtract the canvas position, then rotate by the inverse
        // rotation.
        Quaternionf inverse = canvas.rotation().conjugate();
        Vec3 localStart = eye.subtract(canvas.position());
        Vec3 localDirection = end.subtract(eye);
        Vector3f start = new Vector3f((float) localStart.x, (float) localStart.y, (float) localStart.z).rotate(inverse);
        Vector3f direction = new Vector3f((float) localDirection.x, (float) localDirection.y, (float) localDirection.z).rotate(inverse);
        // A ray parallel to the plane never crosses it.
        if (Math.abs(direction.z) < 1e-7F) return null;
        // Solves start.z + t * direction.z = 0 for the segment parameter t; e.g. start.z = 2 and
        // direction.z = -4 give t = 0.5, halfway along the reach. Outside 0..1 the plane is behind
        // the eye or beyond the reach.
        double distance = (double) -start.z / direction.z;
        if (distance < 0 || distance > 1) return null;
        double x = start.x + distance * direction.x;
        double y = start.y + distance * direction.y;
        // Half extents in blocks; a canvas 3 wide at scale 2 accepts |x| up to 3, plus a small
        // tolerance for float rounding.
        double halfWidth = canvas.getCanvasWidth() * canvas.getTransformScale() / 2D;
        double halfHeight = canvas.getCanvasHeight() * canvas.getTransformScale() / 2D;
        if (Math.abs(x) > halfWidth + 1e-4D || Math.abs(y) > halfHeight + 1e-4D) return null;
        // Rotation leaves t unchanged, so the world hit point is the eye plus t times the
        // world-space direction.
        return new EntityHitResult(canvas, eye.add(localDirection.scale(distance)));
    }

    public static boolean handle(Minecraft mc, InteractionHand hand, boolean leftClick) {
        // Only a wand in the clicked hand is handled, with no screen open and not spectating, and
        // left clicks only from the main hand.
        if (mc.screen != null || mc.player == null || mc.level == null || mc.player.isSpectator()
                || !mc.player.getItemInHand(hand).is(BelsaTor.WAND.get()) || leftClick && hand != InteractionHand.MAIN_HAND) return false;
        EntityHitResult canvasHit = pick(mc);
        if (canvasHit == null) {
            // Vanilla's box-based target may be a canvas the precise test missed; it is replaced
            // so the vanilla click acts on what is really behind it.
            if (mc.hitResult instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof CanvasEntity) {
                mc.hitResult = fallbackTarget(mc);
                mc.crosshairPickEntity = mc.hitResult instanceof EntityHitResult nonCanvas ? nonCanvas.getEntity() : null;
            }
            return false;
        }
        mc.hitResult = canvasHit;
        mc.crosshairPickEntity = canvasHit.getEntity();
        // Tell the server which canvas was hit: REMOVE for a sneaking left click, EDIT for a right click.
        if (!leftClick || mc.player.isShiftKeyDown()) {
            CompoundTag payload = new CompoundTag();
            payload.putInt("entity", canvasHit.getEntity().getId());
            Network.sendToServer(Message.of(leftClick ? Network.REMOVE : Network.EDIT, payload));
        }
        // A plain left click on a canvas sends nothing but is still consumed, so it neither
        // attacks nor breaks anything behind.
        return true;
    }

    private static HitResult fallbackTarget(Minecraft mc) {
        Entity camera = mc.getCameraEntity();
        double entityReach = entityReach(mc);
        double blockReach = blockReach(mc);
        double reach = Math.max(entityReach, blockReach);
        Vec3 eye = camera.getEyePosition(1F), look = camera.getViewVector(1F), end = eye.add(look.scale(reach));
        HitResult block = camera.pick(reach, 1F, false);
        double blockDistance = block.getType() == HitResult.Type.MISS ? reach * reach : eye.distanceToSqr(block.getLocation());
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(camera, eye, end, camera.getBoundingBox().expandTowards(look.scale(reach)).inflate(1D),
                e -> !(e instanceof CanvasEntity) && !e.isSpectator() && e.isPickable(), blockDistance);
        // An entity wins only within entity reach and strictly nearer than the block; otherwise
        // the block counts if within block reach, else a miss at the ray's end is returned.
        if (entity != null && eye.distanceToSqr(entity.getLocation()) <= entityReach * entityReach && eye.distanceToSqr(entity.getLocation()) < blockDistance) return entity;
        if (block.getType() != HitResult.Type.MISS && eye.distanceToSqr(block.getLocation()) <= blockReach * blockReach) return block;
        return BlockHitResult.miss(end, Direction.getNearest(look.x, look.y, look.z), BlockPos.containing(end));
    }

    private static double entityReach(Minecraft mc) { return mc.player.entityInteractionRange(); }
    private static double blockReach(Minecraft mc) { return mc.player.blockInteractionRange(); }
}
