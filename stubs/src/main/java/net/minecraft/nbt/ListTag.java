// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/** A list of tags of one type. */
public class ListTag extends ArrayList<Tag> implements Tag {
    @Override public byte getId() { return TAG_LIST; }
    public byte getElementType() { return isEmpty() ? TAG_END : get(0).getId(); }

    @Override public boolean add(Tag tag) {
        if (!isEmpty() && tag.getId() != getElementType()) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + getElementType());
        return super.add(tag);
    }

    @Override public ListTag copy() {
        ListTag copy = new ListTag();
        forEach(t -> copy.add(t.copy()));
        return copy;
    }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(size());
        for (Tag tag : this) tag.write(out);
    }

    static ListTag read(DataInput in, int depth) throws IOException {
        byte type = in.readByte();
        int size = in.readInt();
        // Non-empty lists of any type but list or compound fail here with an IOException; the game
        // reads lists of every tag type.
        if (size < 0 || type != TAG_END && type != TAG_LIST && type != TAG_COMPOUND && size > 0) throw new IOException("Unsupported list");
        ListTag list = new ListTag();
        for (int i = 0; i < size; i++) list.add((Tag) Tag.readValue(in, type, depth + 1));
        return list;
    }
}
