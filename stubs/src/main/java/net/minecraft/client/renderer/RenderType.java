// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    /** The game's own entity shader, which a shader pack replaces. */
    private static final ShaderStateShard ENTITY_TRANSLUCENT_CULL_SHADER = new ShaderStateShard(() -> null);
    private static final Function<ResourceLocation, RenderType> ENTITY_TRANSLUCENT_CULL = Util.memoize(texture -> create("entity_translucent_cull",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true, CompositeState.builder().setShaderState(ENTITY_TRANSLUCENT_CULL_SHADER)
                    .setTextureState(new TextureStateShard(texture, false, false)).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setLightmapState(LIGHTMAP).setOverlayState(OVERLAY).createCompositeState(true)));
    private final VertexFormat format;
    private final CompositeState state;

    private RenderType(String name, VertexFormat format, CompositeState state) {
        super(name, () -> {}, () -> {});
        this.format = format;
        this.state = state;
    }

    /**
     * The game's create keeps the draw mode, buffer size, crumbling and sort-on-upload flags; here
     * all four are dropped and only the name, format and state are kept.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, state);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) { return ENTITY_TRANSLUCENT_CULL.apply(texture); }

    public VertexFormat format() { return format; }
    public ResourceLocation texture() { return state.texture == null ? null : state.texture.texture; }
    /** The shader's name, "vanilla" for the game's own, or null while the mod's is not loaded. */
    public String shaderName() {
        if (state.shader == null || state.shader == ENTITY_TRANSLUCENT_CULL_SHADER) return "vanilla";
        ShaderInstance shader = state.shader.shader.get();
        return shader == null ? null : shader.getName();
    }
    public List<String> shardNames() { return state.shards.stream().map(RenderStateShard::toString).toList(); }

    public static final class CompositeState {
        private final ShaderStateShard shader;
        private final TextureStateShard texture;
        private final List<RenderStateShard> shards;

        private CompositeState(ShaderStateShard shader, TextureStateShard texture, List<RenderStateShard> shards) { this.shader = shader; this.texture = texture; this.shards = shards; }
        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public static final class CompositeStateBuilder {
            /**
             * A state left unset stays null here, where the game's builder starts each state at a
             * default shard.
             */
            private ShaderStateShard shader;
            private TextureStateShard texture;
            private final List<RenderStateShard> shards = new ArrayList<>();
            public CompositeStateBuilder setShaderState(ShaderStateShard value) { shader = value; shards.add(value); return this; }
            public CompositeStateBuilder setTextureState(TextureStateShard value) { texture = value; shards.add(value); return this; }
            public CompositeStateBuilder setTransparencyState(RenderStateShard value) { shards.add(value); return this; }
            public CompositeStateBuilder setCullState(RenderStateShard value) { shards.add(value); return this; }
            public CompositeStateBuilder setLightmapState(RenderStateShard value) { shards.add(value); return this; }
            public CompositeStateBuilder setOverlayState(RenderStateShard value) { shards.add(value); return this; }
            /**
             * The outline flag is ignored here; in the game it sets whether the type takes part in
             * entity outlines.
             */
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(shader, texture, List.copyOf(shards)); }
        }
    }
}
