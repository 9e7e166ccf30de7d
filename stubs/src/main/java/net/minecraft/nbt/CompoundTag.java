// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Missing keys and keys of another type read as 0, false, "" or an empty tag, as in the game. */
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override public byte getId() { return TAG_COMPOUND; }

    public void putString(String key, String value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putLong(String key, long value) { values.put(key, value); }
    public void putFloat(String key, float value) { values.put(key, value); }
    public void putDouble(String key, double value) { values.put(key, value); }
    public void putBoolean(String key, boolean value) { values.put(key, (byte) (value ? 1 : 0)); }
    public void putByteArray(String key, byte[] value) { values.put(key, value); }
    public void putUUID(String key, UUID id) { values.put(key, Tag.uuidToInts(id)); }
    public Tag put(String key, Tag tag) { values.put(key, tag); return tag; }

    public boolean contains(String key) { return values.containsKey(key); }
    /** Type 99 matches any number. */
    public boolean contains(String key, int type) {
        Object value = values.get(key);
        if (value == null) return false;
        byte id = Tag.idOf(value);
        return id == type || type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }
    public boolean hasUUID(String key) { return values.get(key) instanceof int[] a && a.length == 4; }
    public UUID getUUID(String key) {
        if (!hasUUID(key)) throw new IllegalArgumentException("Expected UUID-Tag to be of length 4");
        return Tag.intsToUuid((int[]) values.get(key));
    }

    private Number number(String key) { return values.get(key) instanceof Number n ? n : 0; }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public float getFloat(String key) { return number(key).floatValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }
    public boolean getBoolean(String key) { return number(key).byteValue() != 0; }
    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    public byte[] getByteArray(String key) { return values.get(key) instanceof byte[] b ? b : new byte[0]; }
    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag t ? t : new CompoundTag(); }
    /** The list, when it holds elements of the given type (or is empty). */
    public ListTag getList(String key, int type) {
        return values.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type) ? list : new ListTag();
    }

    @Override public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, v instanceof Tag t ? t.copy() : v instanceof byte[] b ? b.clone() : v instanceof int[] a ? a.clone() : v));
        return copy;
    }

    /** Body only: entries of (type, name, value), then TAG_END. */
    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            out.writeByte(Tag.idOf(e.getValue()));
            out.writeUTF(e.getKey());
            Tag.writeValue(out, e.getValue());
        }
        out.writeByte(TAG_END);
    }

    static CompoundTag read(DataInput in, int depth) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (byte id = in.readByte(); id != TAG_END; id = in.readByte()) {
            String key = in.readUTF();
            tag.values.put(key, Tag.readValue(in, id, depth + 1));
        }
        return tag;
    }

    /** A whole tag: its type id, then its body. */
    public static CompoundTag readTag(DataInput in) throws IOException {
        byte id = in.readByte();
        if (id == TAG_END) return null;
        if (id != TAG_COMPOUND) throw new IOException("Root tag must be a compound");
        // No root name follows the type id here, unlike the game's file form in NbtIo, which reads
        // one there.
        return read(in, 0);
    }

    /**
     * Equality compares the text form, so it is looser than the game's: byte arrays of one length
     * match whatever their bytes, and an int 1 matches a long 1.
     */
    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && toString().equals(t.toString()); }
    @Override public int hashCode() { return toString().hashCode(); }
    /**
     * The text is not the game's SNBT: numbers carry no type suffix, strings are not escaped and
     * byte arrays show only their length.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        values.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k).append(':').append(
                v instanceof byte[] a ? "[B;" + a.length + " bytes]" : v instanceof int[] a ? java.util.Arrays.toString(a) : v instanceof String s ? '"' + s + '"' : v));
        return b.append('}').toString();
    }
}
