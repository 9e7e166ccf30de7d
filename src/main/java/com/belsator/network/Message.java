/*
 * Carries one integer kind and an NBT compound; decoding refuses buffers above 32768 readable
 * bytes before reading anything, and turns a missing tag into an empty one.
 */
package com.belsator.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public record Message(int kind, CompoundTag data) {
    public static Message of(int kind, CompoundTag data) { return new Message(kind, data); }

    public static Message decode(FriendlyByteBuf buf) {
        if (buf.readableBytes() > 32768) {
            throw new IllegalArgumentException("BelsaTor packet too large");
        }
        int kind = buf.readVarInt();
        CompoundTag tag = buf.readNbt();
        return new Message(kind, tag == null ? new CompoundTag() : tag);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(kind);
        buf.writeNbt(data);
    }
}
