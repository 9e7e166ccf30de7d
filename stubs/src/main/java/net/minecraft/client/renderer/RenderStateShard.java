// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.client.renderer;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** A named piece of render state; a RenderType is made of them. */
public class RenderStateShard {
    protected static final RenderStateShard TRANSLUCENT_TRANSPARENCY = new RenderStateShard("translucent_transparency", () -> {}, () -> {});
    protected static final RenderStateShard CULL = new RenderStateShard("cull", () -> {}, () -> {});
    protected static final RenderStateShard LIGHTMAP = new RenderStateShard("lightmap", () -> {}, () -> {});
    protected static final RenderStateShard OVERLAY = new RenderStateShard("overlay", () -> {}, () -> {});
    protected final String name;

    /** The stand-in draws into recording buffers, so the GL setup and clear steps are not kept. */
    public RenderStateShard(String name, Runnable setup, Runnable clear) { this.name = name; }
    @Override public String toString() { return name; }

    protected static class ShaderStateShard extends RenderStateShard {
        final Supplier<ShaderInstance> shader;
        public ShaderStateShard(Supplier<ShaderInstance> shader) { super("shader", () -> {}, () -> {}); this.shader = shader; }
    }

    protected static class TextureStateShard extends RenderStateShard {
        final ResourceLocation texture;
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { super("texture", () -> {}, () -> {}); this.texture = texture; }
    }
}
