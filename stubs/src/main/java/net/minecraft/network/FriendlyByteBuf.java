// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import net.minecraft.nbt.CompoundTag;

/** Wraps a netty ByteBuf with the game's var-ints and network NBT (type id, then the unnamed body). */
public class FriendlyByteBuf {
    private final ByteBuf source;
    /**
     * Wraps a ByteBuf rather than extending it like the game's class, so raw buffer calls need
     * unwrap.
     */
    public FriendlyByteBuf(ByteBuf source) { this.source = source; }
    public ByteBuf unwrap() { return source; }
    public int readableBytes() { return source.readableBytes(); }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) { source.writeByte(value & 0x7F | 0x80); value >>>= 7; }
        source.writeByte(value);
    }

    public int readVarInt() {
        int result = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte b = source.readByte();
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
        }
    }

    public void writeNbt(CompoundTag tag) {
        try (ByteBufOutputStream out = new ByteBufOutputStream(source)) {
            if (tag == null) out.writeByte(0);
            else { out.writeByte(CompoundTag.TAG_COMPOUND); tag.write(out); }
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public CompoundTag readNbt() {
        try (ByteBufInputStream in = new ByteBufInputStream(source)) {
            // Bad NBT throws IllegalArgumentException here, where the game throws
            // EncoderException.
            return CompoundTag.readTag(in);
        } catch (IOException e) { throw new IllegalArgumentException("Bad NBT", e); }
    }
}
