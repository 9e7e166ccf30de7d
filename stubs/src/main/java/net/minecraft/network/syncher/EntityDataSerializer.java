// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.network.syncher;

/** Names a synched value's type; the stand-in copies values between sides as they are. */
public record EntityDataSerializer<T>(Class<T> type) {}
