/*
 * Registers one payload per direction, both wrapping the same Message codec, and routes incoming
 * messages to ServerController on the server or ClientAccess on the client. Handlers run their
 * work through enqueueWork rather than directly on the network thread. Senders wrap a Message in
 * the matching payload record, so callers never touch the payload types.
 */
package com.belsator.network;

import com.belsator.client.ClientAccess;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class Network {
    /**
     * Values for Message.kind; the handlers receiving a Message tell the operations apart by them.
     */
    public static final int LIST = 0;
    public static final int UPLOAD_BEGIN = 1;
    public static final int UPLOAD_CHUNK = 2;
    public static final int SELECT = 3;
    public static final int FETCH = 4;
    public static final int TRANSFORM = 5;
    public static final int EDIT = 6;
    public static final int REMOVE = 7;
    public static final int END_EDIT = 8;
    public static final int CANCEL_UPLOAD = 9;
    public static final int CATALOG = 20;
    public static final int FILE_BEGIN = 21;
    public static final int FILE_CHUNK = 22;
    public static final int NOTICE = 23;
    public static final int OPEN = 24;
    public static final int SYNC = 25;
    /**
     * Stays below the 32768-byte limit Message.decode enforces, leaving room for the kind and NBT
     * overhead.
     */
    public static final int CHUNK_SIZE = 24000;

    public static void register(RegisterPayloadHandlersEvent event) {
        // Client and server must register the same version string for these payloads to be
        // accepted.
        PayloadRegistrar registrar = event.registrar("4");
        registrar.playToServer(ServerMessage.TYPE, ServerMessage.CODEC, (ServerMessage message, IPayloadContext context) -> context.enqueueWork(() -> {
            // Messages whose sender is not a ServerPlayer are dropped.
            if (context.player() instanceof ServerPlayer player) ServerController.accept(player, message.message());
        }));
        registrar.playToClient(ClientMessage.TYPE, ClientMessage.CODEC, (ClientMessage message, IPayloadContext context) ->
                context.enqueueWork(() -> ClientAccess.accept(message.message())));
    }

    public static void sendToServer(Message message) {
        PacketDistributor.sendToServer(new ServerMessage(message));
    }

    public static void sendToPlayer(ServerPlayer player, Message message) {
        PacketDistributor.sendToPlayer(player, new ClientMessage(message));
    }

    private record ServerMessage(Message message) implements CustomPacketPayload {
        /**
         * Distinct ids keep the two directions apart even though both carry the same Message
         * format.
         */
        private static final Type<ServerMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("belsator", "to_server"));
        private static final StreamCodec<FriendlyByteBuf, ServerMessage> CODEC = StreamCodec.of(
                (buf, value) -> value.message().encode(buf),
                buf -> new ServerMessage(Message.decode(buf))
        );

        @Override
        public Type<ServerMessage> type() { return TYPE; }
    }

    private record ClientMessage(Message message) implements CustomPacketPayload {
        private static final Type<ClientMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("belsator", "to_client"));
        private static final StreamCodec<FriendlyByteBuf, ClientMessage> CODEC = StreamCodec.of(
                (buf, value) -> value.message().encode(buf),
                buf -> new ClientMessage(Message.decode(buf))
        );

        @Override
        public Type<ClientMessage> type() { return TYPE; }
    }
}
