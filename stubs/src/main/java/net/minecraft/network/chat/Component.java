// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.network.chat;

public interface Component {
    /** The text with translations looked up and arguments filled in. */
    String getString();
    MutableComponent copy();

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key, args, true); }
    static MutableComponent literal(String text) { return new MutableComponent(text, new Object[0], false); }
    static MutableComponent empty() { return literal(""); }
}
