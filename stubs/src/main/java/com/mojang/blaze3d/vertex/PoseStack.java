// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of position and normal matrices. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();
    public PoseStack() { poses.add(new Pose(new Matrix4f(), new Matrix3f())); }

    public void pushPose() { Pose top = last(); poses.addLast(new Pose(new Matrix4f(top.pose()), new Matrix3f(top.normal()))); }
    public void popPose() { poses.removeLast(); }
    public Pose last() { return poses.getLast(); }
    public void translate(double x, double y, double z) { last().pose().translate((float) x, (float) y, (float) z); }
    public void mulPose(Quaternionf rotation) { last().pose().rotate(rotation); last().normal().rotate(rotation); }
    public void scale(float x, float y, float z) { last().pose().scale(x, y, z); last().normal().scale(1F / x, 1F / y, 1F / z); }

    public record Pose(Matrix4f pose, Matrix3f normal) {}
}
