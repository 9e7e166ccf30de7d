// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final Object[] args;
    private final boolean translatable;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, Object[] args, boolean translatable) { this.text = text; this.args = args; this.translatable = translatable; }

    public MutableComponent append(String literal) { return append(Component.literal(literal)); }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }

    @Override public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, args, translatable);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override public String getString() {
        StringBuilder b = new StringBuilder(translatable ? Language.format(text, args) : text);
        siblings.forEach(s -> b.append(s.getString()));
        return b.toString();
    }

    /**
     * Gives the resolved text, whereas the game's component prints its contents, siblings and
     * style.
     */
    @Override public String toString() { return getString(); }
}
