/*
 * Registers the canvas shader when client shaders load and keeps it for the shader shard to fetch
 * at draw time. Render types are built once per texture, and canvas emission is packed into an
 * integer for that shader.
 */
package com.belsator.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.belsator.BelsaTor;
import com.belsator.entity.CanvasEntity;

import java.io.IOException;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** Translucent, culled, lightmapped canvas render type drawn with this mod's own shader. */
@EventBusSubscriber(modid = BelsaTor.MOD_ID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CanvasRenderTypes extends RenderStateShard {
    /**
     * Null until registration completes and replaced on each reload; the shard's supplier reads it
     * when the type is set up, so a reload is picked up without rebuilding the types.
     */
    private static ShaderInstance shader;
    /**
     * Memoized per texture location, so each image gets one render type; sorting on upload is
     * enabled, which translucent quads need to blend in depth order.
     */
    private static final Function<ResourceLocation, RenderType> CANVAS = Util.memoize(texture -> RenderType.create("belsator_canvas",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, true, true,
            RenderType.CompositeState.builder().setShaderState(new ShaderStateShard(() -> shader))
                    .setTextureState(new TextureStateShard(texture, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setCullState(CULL).setLightmapState(LIGHTMAP).createCompositeState(true)));
    /**
     * Never instantiated; extending the shard class gives access to its protected shard types and
     * constants used above.
     */
    private CanvasRenderTypes() { super("belsator_canvas", () -> {}, () -> {}); }

    @SubscribeEvent public static void shaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath(BelsaTor.MOD_ID, "canvas"), DefaultVertexFormat.NEW_ENTITY), loaded -> shader = loaded);
    }

    /** With a shader pack active the vanilla translucent entity type is used instead of the custom shader. */
    public static RenderType canvas(ResourceLocation texture, boolean shaderPackActive) {
        return shaderPackActive ? RenderType.entityTranslucentCull(texture) : CANVAS.apply(texture);
    }

    /** Emission strength scaled by 1000 for the custom shader's overlay coordinate; 0 when not emissive. */
    public static int emissionCoordinates(CanvasEntity entity) {
        // For example strength 0.75 gives 750; an emissive canvas with strength 0 also gives 0.
        return entity.isEmissive() ? Math.round(entity.getEmissionStrength() * 1000F) : 0;
    }
}
