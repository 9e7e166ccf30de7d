// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Position, rotation (yaw 0 looks to +Z, pitch > 0 looks down), box, synched data and the save hooks. */
public abstract class Entity {
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO, deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private boolean removed, shiftKeyDown;
    protected final SynchedEntityData entityData;
    public boolean noPhysics, hasImpulse;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // As in the game, the position is set before the synched data exists.
        setPos(0, 0, 0);
        // Only the subclass defines keys in this stub; the game's Entity first defines its own
        // shared keys, such as flags and air supply.
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);
    /** Called on each side when a synched value changes; subclasses react to it. */
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    public EntityType<?> getType() { return type; }
    public SynchedEntityData getEntityData() { return entityData; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yaw) { if (Float.isFinite(yaw)) yRot = yaw; }
    public void setXRot(float pitch) { if (Float.isFinite(pitch)) xRot = pitch; }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void moveTo(double x, double y, double z, float yaw, float pitch) {
        position = new Vec3(x, y, z);
        setYRot(yaw);
        setXRot(pitch);
        setPos(x, y, z);
    }

    /** Client entities are moved by tracking through this; the game interpolates over the steps. */
    public void lerpTo(double x, double y, double z, float yaw, float pitch, int steps) { moveTo(x, y, z, yaw, pitch); }

    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB box) { bb = box; }
    public AABB getBoundingBoxForCulling() { return bb; }
    /** The type's width and height, standing on the position. */
    protected AABB makeBoundingBox() {
        double w = type.width / 2.0;
        return new AABB(getX() - w, getY(), getZ() - w, getX() + w, getY() + type.height, getZ() + w);
    }

    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    /** Moves by the delta movement unless noPhysics is set (the stand-in has no collisions). */
    public void tick() {
        // The game's Entity.tick does not move the entity; its subclasses call move with their
        // delta movement, which also handles collisions.
        if (!noPhysics && deltaMovement != Vec3.ZERO) setPos(getX() + deltaMovement.x, getY() + deltaMovement.y, getZ() + deltaMovement.z);
    }

    public double distanceToSqr(Vec3 point) { return position.distanceToSqr(point); }
    public float getEyeHeight() { return type.height * 0.85F; }
    public Vec3 getEyePosition(float partialTick) { return position.add(0, getEyeHeight(), 0); }
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    /** Block ray trace from the eye along the view. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        // partialTick and fluids are ignored here, unlike the game, which interpolates the eye
        // from the last tick's position and can stop at fluids.
        Vec3 eye = getEyePosition(partialTick);
        return level.clip(eye, eye.add(getViewVector(partialTick).scale(distance)));
    }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean value) { shiftKeyDown = value; }
    public boolean isSpectator() { return false; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean hurt(DamageSource source, float amount) { return false; }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public boolean isRemoved() { return removed; }
    public void discard() {
        removed = true;
        level.removeEntity(this);
    }

    /** Position, rotation and UUID, then the entity's own data. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // The game saves position, motion and rotation as Pos, Motion and Rotation lists with more
        // fields; these flat keys are only this stub's format.
        tag.putDouble("X", getX()); tag.putDouble("Y", getY()); tag.putDouble("Z", getZ());
        tag.putFloat("Yaw", yRot); tag.putFloat("Pitch", xRot);
        tag.putUUID("UUID", uuid);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        moveTo(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getFloat("Yaw"), tag.getFloat("Pitch"));
        readAdditionalSaveData(tag);
    }
}
