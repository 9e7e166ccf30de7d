// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.client.multiplayer;

/** Present while the client is connected to a server. */
public class ClientPacketListener {}
