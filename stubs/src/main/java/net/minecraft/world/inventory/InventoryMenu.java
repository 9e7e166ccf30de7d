// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private final Player owner;
    public InventoryMenu(Player owner) { this.owner = owner; }
    /** Sends the server player's hands to its client. */
    public void broadcastChanges() { if (owner instanceof ServerPlayer player) player.syncInventory(); }
}
