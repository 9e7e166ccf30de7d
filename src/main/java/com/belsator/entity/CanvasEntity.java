/*
 * Defines a flat panel entity that shows an image, carrying its image id, aspect-derived size,
 * scale, roll and glow settings in synced entity data so clients see the same values as the
 * server. Every setter that changes geometry, and every synced geometry update arriving on a
 * client, rebuilds the bounding box from the panel's rotated corners. The owner UUID is held only
 * in this instance and in saved NBT, and it decides who may edit. A player holding the wand
 * reaches ServerController by using the panel (editor) or by sneak-hitting it (removal), and only
 * on the server side.
 */
package com.belsator.entity;

import com.belsator.BelsaTor;
import com.belsator.core.CanvasScale;
import com.belsator.network.ServerController;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CanvasEntity extends Entity {
    /**
     * Each accessor gets its default in defineSynchedData; none of these has a default anywhere
     * else.
     */
    private static final EntityDataAccessor<String> IMAGE = SynchedEntityData.defineId(CanvasEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.defineId(CanvasEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEIGHT = SynchedEntityData.defineId(CanvasEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SCALE = SynchedEntityData.defineId(CanvasEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ROLL = SynchedEntityData.defineId(CanvasEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> EMISSIVE = SynchedEntityData.defineId(CanvasEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> EMISSION_STRENGTH = SynchedEntityData.defineId(CanvasEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Kept out of synced data, so only the side that ran setImage or readAdditionalSaveData knows
     * it; while null, mayEdit refuses everyone, operators included.
     */
    private UUID owner;

    public CanvasEntity(EntityType<? extends CanvasEntity> type, Level level) {
        super(type, level);
        // Without physics the panel is never moved by the world, which keeps its bounding box
        // where the last refresh put it.
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        data.define(IMAGE, "");
        data.define(WIDTH, 2f);
        data.define(HEIGHT, 2f);
        data.define(SCALE, 1f);
        data.define(ROLL, 0f);
        data.define(EMISSIVE, false);
        data.define(EMISSION_STRENGTH, 1f);
    }

    public String getImageId() { return entityData.get(IMAGE); }
    public float getCanvasWidth() { return entityData.get(WIDTH); }
    public float getCanvasHeight() { return entityData.get(HEIGHT); }
    public float getTransformScale() { return entityData.get(SCALE); }
    public float getTransformRoll() { return entityData.get(ROLL); }
    public boolean isEmissive() { return entityData.get(EMISSIVE); }
    public void setEmissive(boolean value) { entityData.set(EMISSIVE, value); }

    public float getEmissionStrength() { return entityData.get(EMISSION_STRENGTH); }

    /**
     * Infinity and NaN fall back to full strength rather than being clamped, for example 5 becomes
     * 1 and NaN becomes 1.
     */
    public void setEmissionStrength(float value) {
        entityData.set(EMISSION_STRENGTH,
                Float.isFinite(value) ? Mth.clamp(value, 0f, 1f) : 1f);
    }

    public void setTransformScale(float value) {
        entityData.set(SCALE, CanvasScale.clamp(value));
        refreshBounds();
    }

    public void setTransformRoll(float value) {
        // Roll is limited to one turn either way, and a non-finite value resets it to zero.
        entityData.set(ROLL, Float.isFinite(value) ? Mth.clamp(value, -180f, 180f) : 0f);
        refreshBounds();
    }

    /**
     * The longer image side maps to 2 blocks and the other keeps the ratio: 1920x1080 gives width
     * 2 and height 2*1080/1920 = 1.125.
     */
    public void setImage(UUID id, UUID owner, int imageWidth, int imageHeight) {
        this.owner = owner;
        entityData.set(IMAGE, id.toString());
        float longest = Math.max(imageWidth, imageHeight);
        entityData.set(WIDTH, 2f * imageWidth / longest);
        entityData.set(HEIGHT, 2f * imageHeight / longest);
        refreshBounds();
    }

    /**
     * Permission level 2 lets operators edit panels they do not own.
     */
    public boolean mayEdit(Player player) {
        return owner != null && (owner.equals(player.getUUID()) || player.hasPermissions(2));
    }

    /**
     * Built as Y, then X, then Z, so a corner is first turned by roll in the panel's own plane,
     * then by pitch, then by negated yaw.
     */
    public Quaternionf rotation() {
        return new Quaternionf()
                .rotateY((float) Math.toRadians(-getYRot()))
                .rotateX((float) Math.toRadians(getXRot()))
                .rotateZ((float) Math.toRadians(getTransformRoll()));
    }

    /**
     * entityData is null only before the base constructor assigns it, so position or rotation
     * calls made that early skip the rebuild.
     */
    private void refreshBounds() {
        if (this.entityData != null) this.setBoundingBox(this.makeBoundingBox());
    }

    @Override
    protected AABB makeBoundingBox() {
        if (this.entityData == null) return super.makeBoundingBox();
        // Infinite start values let the first rotated corner set every bound.
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        // Half extents of the scaled face, so a 2x1.125 panel at scale 1 gives w = 1 and h =
        // 0.5625.
        float w = getCanvasWidth() * getTransformScale() / 2f;
        float h = getCanvasHeight() * getTransformScale() / 2f;
        Quaternionf q = rotation();
        // All eight corners of a 0.05-block-thick slab are rotated and their extremes kept; at yaw
        // 90 the 2x1.125 panel spans only ±0.025 on X and ±1 on Z.
        for (float x : new float[] {-w, w}) {
            for (float y : new float[] {-h, h}) {
                for (float z : new float[] {-0.025f, 0.025f}) {
                    Vector3f p = new Vector3f(x, y, z).rotate(q);
                    minX = Math.min(minX, p.x); minY = Math.min(minY, p.y); minZ = Math.min(minZ, p.z);
                    maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y); maxZ = Math.max(maxZ, p.z);
                }
            }
        }
        // The box is centred on the entity position, not resting on it.
        return new AABB(getX() + minX, getY() + minY, getZ() + minZ, getX() + maxX, getY() + maxY, getZ() + maxZ);
    }

    @Override
    public void setYRot(float value) {
        // Wrapping keeps yaw in the range -180 to 180 before the box is rebuilt.
        super.setYRot(Mth.wrapDegrees(value));
        refreshBounds();
    }

    @Override
    public void setXRot(float value) {
        super.setXRot(Mth.clamp(value, -90f, 90f));
        refreshBounds();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Glow settings do not change shape, so only the other keys trigger a rebuild when synced
        // values arrive.
        if (!EMISSIVE.equals(key) && !EMISSION_STRENGTH.equals(key)) refreshBounds();
    }

    @Override
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) {
        // Moves straight to the target instead of interpolating over steps, so the panel never
        // drifts between positions.
        this.moveTo(x, y, z, yaw, pitch);
    }

    @Override
    public void tick() {
        super.tick();
        // Clearing motion every tick keeps the panel from sliding.
        setDeltaMovement(0, 0, 0);
    }

    /**
     * Pickable but not collidable or pushable, so the crosshair can target it for hurt and
     * interact while entities pass through.
     */
    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only a sneaking player with the wand in the main hand counts; any other damage is
        // ignored.
        if (source.getEntity() instanceof Player player && player.isShiftKeyDown() && player.getMainHandItem().is(BelsaTor.WAND.get())) {
            if (player instanceof ServerPlayer serverPlayer) ServerController.removeCanvas(serverPlayer, this);
            // Returns true on both sides, but removal is requested only where the attacker is a
            // ServerPlayer.
            return true;
        }
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // A 0.1 margin keeps the thin panel from being culled at its edges.
        return getBoundingBox().inflate(0.1);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Either hand may hold the wand; anything else passes the click on.
        if (!player.getItemInHand(hand).is(BelsaTor.WAND.get())) return InteractionResult.PASS;
        if (player instanceof ServerPlayer serverPlayer) ServerController.openEditor(serverPlayer, this);
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("Image", getImageId());
        // Owner is written only when known, so a panel with no owner reloads with none.
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putFloat("CanvasWidth", getCanvasWidth());
        tag.putFloat("CanvasHeight", getCanvasHeight());
        tag.putFloat("Scale", getTransformScale());
        tag.putFloat("Roll", getTransformRoll());
        tag.putBoolean("Emissive", isEmissive());
        tag.putFloat("EmissionStrength", getEmissionStrength());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing float reads as 0. That is why Scale is checked for presence, while width and
        // height clamp to at least 0.0001. TAG_ANY_NUMERIC accepts any numeric tag.
        entityData.set(IMAGE, tag.getString("Image"));
        // Width and height are clamped to at most 2, matching what setImage produces, and
        // non-finite values reset to 2.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        float w = tag.getFloat("CanvasWidth"), h = tag.getFloat("CanvasHeight");
        entityData.set(WIDTH, Float.isFinite(w) ? Mth.clamp(w, 0.0001f, 2f) : 2f);
        entityData.set(HEIGHT, Float.isFinite(h) ? Mth.clamp(h, 0.0001f, 2f) : 2f);
        // Going through the setters reapplies their clamping and rebuilds the bounding box after
        // loading.
        setTransformScale(tag.contains("Scale") ? tag.getFloat("Scale") : 1f);
        setTransformRoll(tag.getFloat("Roll"));
        setEmissive(tag.getBoolean("Emissive"));
        setEmissionStrength(tag.contains("EmissionStrength", CompoundTag.TAG_ANY_NUMERIC)
                ? tag.getFloat("EmissionStrength") : 1f);
    }
}
