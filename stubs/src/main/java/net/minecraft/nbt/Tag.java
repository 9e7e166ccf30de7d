// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

/**
 * An NBT value. CompoundTag and ListTag hold plain Java values (Byte, Short, Integer, Long, Float,
 * Double, byte[], String, int[]) or nested tags, and write them in the binary form with type ids.
 */
public interface Tag {
    /**
     * No long-array type (id 12) is defined in this stub, and readValue rejects id 12 as unknown,
     * while the game reads it as a long array.
     */
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_ANY_NUMERIC = 99;

    byte getId();
    void write(DataOutput out) throws IOException;
    Tag copy();

    static byte idOf(Object value) {
        if (value instanceof Tag tag) return tag.getId();
        if (value instanceof Byte) return TAG_BYTE;
        if (value instanceof Short) return TAG_SHORT;
        if (value instanceof Integer) return TAG_INT;
        if (value instanceof Long) return TAG_LONG;
        if (value instanceof Float) return TAG_FLOAT;
        if (value instanceof Double) return TAG_DOUBLE;
        if (value instanceof byte[]) return TAG_BYTE_ARRAY;
        if (value instanceof String) return TAG_STRING;
        if (value instanceof int[]) return TAG_INT_ARRAY;
        throw new IllegalArgumentException("Not an NBT value: " + value);
    }

    static void writeValue(DataOutput out, Object value) throws IOException {
        switch (idOf(value)) {
            case TAG_BYTE -> out.writeByte((Byte) value);
            case TAG_SHORT -> out.writeShort((Short) value);
            case TAG_INT -> out.writeInt((Integer) value);
            case TAG_LONG -> out.writeLong((Long) value);
            case TAG_FLOAT -> out.writeFloat((Float) value);
            case TAG_DOUBLE -> out.writeDouble((Double) value);
            case TAG_BYTE_ARRAY -> { byte[] b = (byte[]) value; out.writeInt(b.length); out.write(b); }
            case TAG_STRING -> out.writeUTF((String) value);
            case TAG_INT_ARRAY -> { int[] a = (int[]) value; out.writeInt(a.length); for (int i : a) out.writeInt(i); }
            default -> ((Tag) value).write(out);
        }
    }

    static Object readValue(DataInput in, byte id, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT too deep");
        return switch (id) {
            case TAG_BYTE -> in.readByte();
            case TAG_SHORT -> in.readShort();
            case TAG_INT -> in.readInt();
            case TAG_LONG -> in.readLong();
            case TAG_FLOAT -> in.readFloat();
            case TAG_DOUBLE -> in.readDouble();
            case TAG_BYTE_ARRAY -> { byte[] b = new byte[checkedLength(in.readInt())]; in.readFully(b); yield b; }
            case TAG_STRING -> in.readUTF();
            case TAG_INT_ARRAY -> { int[] a = new int[checkedLength(in.readInt())]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); yield a; }
            case TAG_LIST -> ListTag.read(in, depth);
            case TAG_COMPOUND -> CompoundTag.read(in, depth);
            default -> throw new IOException("Unknown NBT type " + id);
        };
    }

    private static int checkedLength(int length) throws IOException {
        if (length < 0 || length > 16_777_216) throw new IOException("Bad NBT array length " + length);
        return length;
    }

    static int[] uuidToInts(UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    static UUID intsToUuid(int[] a) {
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
}
