// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.client.multiplayer;

/** A multiplayer server entry; singleplayer has none. */
public class ServerData {
    public final String ip;
    public ServerData(String ip) { this.ip = ip; }
}
