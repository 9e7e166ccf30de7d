// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** Starts a vertex at the position transformed by the pose. */
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);
    VertexConsumer setColor(int red, int green, int blue, int alpha);
    VertexConsumer setUv(float u, float v);
    /** Packed overlay coordinates: u in the low 16 bits, v in the high. */
    VertexConsumer setOverlay(int packedOverlay);
    /** Packed light: block light in the low 16 bits, sky light in the high. */
    VertexConsumer setLight(int packedLight);
    /** The normal transformed by the pose's normal matrix. */
    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
