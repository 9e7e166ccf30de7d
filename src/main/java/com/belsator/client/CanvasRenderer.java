/*
 * Draws each canvas as a two-sided textured quad sized from the entity's width, height and scale
 * and oriented by its yaw, pitch and roll, and registers itself as the canvas entity renderer.
 * Textures come from the client image cache, and nothing is drawn until an image's texture is
 * available. Emission goes through either the custom shader's overlay slot or the light value,
 * depending on whether a shader pack is active.
 */
package com.belsator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.belsator.BelsaTor;
import com.belsator.entity.CanvasEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = BelsaTor.MOD_ID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CanvasRenderer extends EntityRenderer<CanvasEntity> {
    @SubscribeEvent public static void register(EntityRenderersEvent.RegisterRenderers event) { event.registerEntityRenderer(BelsaTor.CANVAS.get(), CanvasRenderer::new); }

    /**
     * Canvases cast no shadow.
     */
    public CanvasRenderer(EntityRendererProvider.Context context) { super(context); shadowRadius = 0F; }

    @Override public void render(CanvasEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        ClientImages.Texture texture = ClientImages.get(entity.getImageId());
        // Returning here also skips the name tag drawing done by the superclass.
        if (texture == null) return;
        pose.pushPose();
        // Yaw is applied first, then pitch, then roll, so the roll turns the image within its own
        // plane.
        pose.mulPose(Axis.YP.rotationDegrees(-entity.getYRot())); pose.mulPose(Axis.XP.rotationDegrees(entity.getXRot())); pose.mulPose(Axis.ZP.rotationDegrees(entity.getTransformRoll()));
        float scale = entity.getTransformScale(); pose.scale(scale, scale, scale);
        float halfWidth = entity.getCanvasWidth() / 2F, halfHeight = entity.getCanvasHeight() / 2F;
        boolean shaderPackActive = ShaderPackCompatibility.isActive();
        VertexConsumer consumer = buffers.getBuffer(CanvasRenderTypes.canvas(texture.location(), shaderPackActive));
        // The custom shader reads the emission from the overlay coordinate. With a shader pack the overlay is
        // NO_OVERLAY and the emission is folded into the light value instead.
        int emission = shaderPackActive ? OverlayTexture.NO_OVERLAY : CanvasRenderTypes.emissionCoordinates(entity);
        if (shaderPackActive) light = ShaderPackCompatibility.light(light, entity.isEmissive() ? entity.getEmissionStrength() : 0F);
        // Front face in the z = 0 plane with normal +z; v runs from 1 at the bottom to 0 at the
        // top so the image is upright.
        vertex(consumer, pose, -halfWidth, -halfHeight, 0, 0, 1, 1, light, emission); vertex(consumer, pose, halfWidth, -halfHeight, 0, 1, 1, 1, light, emission);
        vertex(consumer, pose, halfWidth, halfHeight, 0, 1, 0, 1, light, emission); vertex(consumer, pose, -halfWidth, halfHeight, 0, 0, 0, 1, light, emission);
        // Back face sits a thousandth of a block behind to avoid z-fighting, with reversed
        // winding, normal -z and u flipped so the image is not mirrored from behind; culling shows
        // each face only from its own side.
        vertex(consumer, pose, -halfWidth, halfHeight, -.001F, 1, 0, -1, light, emission); vertex(consumer, pose, halfWidth, halfHeight, -.001F, 0, 0, -1, light, emission);
        vertex(consumer, pose, halfWidth, -halfHeight, -.001F, 0, 1, -1, light, emission); vertex(consumer, pose, -halfWidth, -halfHeight, -.001F, 1, 1, -1, light, emission);
        pose.popPose();
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }
    private static void vertex(VertexConsumer consumer, PoseStack pose, float x, float y, float z, float u, float v, float normal, int light, int emission) {
        // White opaque vertex colour leaves texture colours unchanged; the overlay slot carries
        // the emission value.
        consumer.addVertex(pose.last(), x, y, z).setColor(255, 255, 255, 255).setUv(u, v).setOverlay(emission).setLight(light).setNormal(pose.last(), 0, 0, normal);
    }
    /**
     * Falls back to the block atlas when the image is not loaded.
     */
    @Override public ResourceLocation getTextureLocation(CanvasEntity entity) { ClientImages.Texture texture = ClientImages.get(entity.getImageId()); return texture == null ? InventoryMenu.BLOCK_ATLAS : texture.location(); }
}
