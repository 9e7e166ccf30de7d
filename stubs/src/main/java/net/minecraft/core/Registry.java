// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.core;

/** Marker for registry keys; the stand-in keeps entries in RegisterEvent.REGISTRIES. */
public interface Registry<T> {}
