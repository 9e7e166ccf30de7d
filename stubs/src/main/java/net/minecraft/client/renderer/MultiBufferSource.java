// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Recording keeps each vertex as plain fields in a list per render type, in the order the render
 * types are first asked for, where the game's buffer sources pack vertices into buffers for
 * drawing; a setter called before any addVertex on that type throws, since it edits the list's
 * last entry.
 */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Records, per render type, the vertices written: position after the pose, colour, uv, overlay, light, normal. */
    class Recording implements MultiBufferSource {
        public final Map<RenderType, List<Vertex>> buffers = new LinkedHashMap<>();

        @Override public VertexConsumer getBuffer(RenderType type) {
            List<Vertex> vertices = buffers.computeIfAbsent(type, t -> new ArrayList<>());
            return new VertexConsumer() {
                private Vertex last() { return vertices.get(vertices.size() - 1); }
                @Override public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
                    Vector4f p = pose.pose().transform(new Vector4f(x, y, z, 1F));
                    Vertex v = new Vertex();
                    v.position = new Vector3f(p.x, p.y, p.z);
                    vertices.add(v);
                    return this;
                }
                @Override public VertexConsumer setColor(int r, int g, int b, int a) { last().color = a << 24 | r << 16 | g << 8 | b; return this; }
                @Override public VertexConsumer setUv(float u, float v) { last().u = u; last().v = v; return this; }
                @Override public VertexConsumer setOverlay(int packed) { last().overlay = packed; return this; }
                @Override public VertexConsumer setLight(int packed) { last().light = packed; return this; }
                @Override public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { last().normal = pose.normal().transform(new Vector3f(x, y, z)).normalize(); return this; }
            };
        }
    }

    class Vertex {
        public Vector3f position, normal;
        public int color, overlay, light;
        public float u, v;
        @Override public String toString() {
            return String.format(java.util.Locale.ROOT, "pos (%.3f, %.3f, %.3f) color %08x uv (%.2f, %.2f) overlay (%d, %d) light (%d, %d) normal (%.2f, %.2f, %.2f)",
                    position.x, position.y, position.z, color, u, v, overlay & 0xFFFF, overlay >>> 16, light & 0xFFFF, light >>> 16, normal.x, normal.y, normal.z);
        }
    }
}
