// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Sends a payload through its codec as bytes and hands the decoded copy to the other side's handler. */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        // Sending works only from a client whose own singleplayer server is running; in any other
        // case this stub throws rather than writing to a network connection.
        if (server == null || mc.player == null) throw new IllegalStateException("Not connected");
        ServerPlayer sender = server.getPlayerList().getPlayer(mc.player.getUUID());
        deliver(payload, true, sender, task -> server.execute(task));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // For a player with no client, the payload is added to that player's received list and is
        // never encoded or handled.
        if (!player.hasClient) { player.received.add(payload); return; }
        Minecraft mc = Minecraft.getInstance();
        deliver(payload, false, mc.player, mc::execute);
    }

    @SuppressWarnings("unchecked")
    private static void deliver(CustomPacketPayload payload, boolean toServer, Player receiver, java.util.function.Consumer<Runnable> queue) {
        PayloadRegistrar.Registration registration = PayloadRegistrar.REGISTERED.get(payload.type().id());
        if (registration == null || registration.toServer() != toServer) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) registration.codec();
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        CustomPacketPayload received;
        try {
            received = codec.decode(buffer);
        } catch (RuntimeException e) {
            // The game drops the connection on a packet it cannot read; the stand-in drops the packet.
            System.out.println("[network] dropped " + payload.type().id() + ": " + e.getMessage());
            return;
        }
        ((IPayloadHandler<CustomPacketPayload>) registration.handler()).handle(received, new IPayloadContext() {
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                queue.accept(() -> { task.run(); done.complete(null); });
                return done;
            }
            @Override public Player player() { return receiver; }
        });
    }
}
