// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.world.entity.player;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A survival player: eye height 1.62, reach 3 for entities and 4.5 for blocks. */
public abstract class Player extends LivingEntity {
    public final InventoryMenu inventoryMenu = new InventoryMenu(this);
    public boolean spectator;
    public int permissionLevel;

    protected Player(Level level, UUID id) {
        super(EntityType.PLAYER, level);
        setUUID(id);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    /** The hands are kept with the world. */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        setItemInHand(InteractionHand.MAIN_HAND, ItemStack.parse(tag.getCompound("MainHand")));
        setItemInHand(InteractionHand.OFF_HAND, ItemStack.parse(tag.getCompound("OffHand")));
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("MainHand", getMainHandItem().save());
        tag.put("OffHand", getOffhandItem().save());
    }

    @Override public float getEyeHeight() { return 1.62F; }
    @Override public boolean isSpectator() { return spectator; }
    public boolean hasPermissions(int level) { return permissionLevel >= level; }
    public boolean mayBuild() { return !spectator; }
    public double entityInteractionRange() { return 3.0; }
    public double blockInteractionRange() { return 4.5; }
    /** Chat (or the action bar) on the player's screen: the console prints it. */
    public void displayClientMessage(Component message, boolean actionBar) { System.out.println("[chat] " + message.getString()); }
}
