// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** A square border around 0, 0. */
public class WorldBorder {
    private final double half;
    public WorldBorder(double size) { half = size / 2; }
    public boolean isWithinBounds(BlockPos pos) { return pos.getX() + 1 > -half && pos.getX() < half && pos.getZ() + 1 > -half && pos.getZ() < half; }
    public boolean isWithinBounds(AABB box) { return box.maxX > -half && box.minX < half && box.maxZ > -half && box.minZ < half; }
}
