// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/** The server's player. One with no client (a second player) records what it is sent. */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final boolean hasClient;
    public final List<CustomPacketPayload> received = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, UUID id, boolean hasClient) {
        super(server.overworld(), id);
        this.server = server;
        this.hasClient = hasClient;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    /** Copies the hands to the client's player. */
    public void syncInventory() {
        Minecraft mc = Minecraft.getInstance();
        if (!hasClient || mc == null || mc.player == null) return;
        for (InteractionHand hand : InteractionHand.values()) mc.player.setItemInHand(hand, getItemInHand(hand).copy());
    }
}
