// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {}
