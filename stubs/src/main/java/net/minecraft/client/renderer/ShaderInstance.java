// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.client.renderer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** Reads shaders/core/<name>.json and the vertex and fragment programs it names (default namespace minecraft). */
public class ShaderInstance {
    private final String name;

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = location.toString();
        JsonObject json = JsonParser.parseString(read(provider, ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "shaders/core/" + location.getPath() + ".json"))).getAsJsonObject();
        // The programs are only read here to show they exist; unlike the game, nothing is
        // compiled, and the JSON's uniforms, samplers and attributes are not parsed.
        read(provider, program(json, "vertex", ".vsh"));
        read(provider, program(json, "fragment", ".fsh"));
    }

    private static ResourceLocation program(JsonObject json, String key, String suffix) throws IOException {
        if (!json.has(key)) throw new IOException("Shader JSON names no " + key + " program");
        ResourceLocation id = ResourceLocation.parse(json.get(key).getAsString());
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "shaders/core/" + id.getPath() + suffix);
    }

    private static String read(ResourceProvider provider, ResourceLocation file) throws IOException {
        try (InputStream in = provider.open(file)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    public String getName() { return name; }
}
