// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.world.item;

/** Tabs are named by keys in CreativeModeTabs; their contents are built by an event. */
public final class CreativeModeTab {
    private CreativeModeTab() {}
}
