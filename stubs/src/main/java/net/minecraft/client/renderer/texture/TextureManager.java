// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    /** Registers under minecraft:dynamic/<name>_<n>. */
    public ResourceLocation register(String name, DynamicTexture texture) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + counters.merge(name, 1, Integer::sum));
        textures.put(id, texture);
        return id;
    }
    /**
     * An unregistered id gives null here; the game loads and registers a texture for it.
     */
    public DynamicTexture getTexture(ResourceLocation id) { return textures.get(id); }
    public void release(ResourceLocation id) {
        DynamicTexture texture = textures.remove(id);
        if (texture != null) texture.close();
    }
}
