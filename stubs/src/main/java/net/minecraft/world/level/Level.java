// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The overworld: entities by id, block states over a flat stone floor (y < 64), chunks loaded
 * within 256 blocks of 0, 0, build height -64..320 and a world border.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(ResourceLocation.withDefaultNamespace("dimension"), ResourceLocation.withDefaultNamespace("overworld"));
    public final boolean isClientSide;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final WorldBorder border = new WorldBorder(59_999_968);

    protected Level(boolean clientSide) { isClientSide = clientSide; }

    public ResourceKey<Level> dimension() { return OVERWORLD; }
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
    public WorldBorder getWorldBorder() { return border; }
    /**
     * This is a fixed area here; the game asks its chunk source whether that chunk is loaded.
     */
    public boolean hasChunkAt(BlockPos pos) { return Math.abs(pos.getX()) <= 256 && Math.abs(pos.getZ()) <= 256; }
    public boolean mayInteract(Player player, BlockPos pos) { return border.isWithinBounds(pos); }

    public BlockState getBlockState(BlockPos pos) {
        BlockState placed = blocks.get(pos);
        if (placed != null) return placed;
        return pos.getY() < 64 && pos.getY() >= getMinBuildHeight() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }
    /**
     * The flags are ignored; the game uses them to choose neighbour updates and whether the change
     * is sent to clients.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) return false;
        blocks.put(pos, state);
        return true;
    }

    /** The blocks placed over the flat floor, which the server saves and copies to the client. */
    public Map<BlockPos, BlockState> placedBlocks() { return blocks; }

    public Entity getEntity(int id) { return entities.get(id); }
    public List<Entity> entities() { return new ArrayList<>(entities.values()); }
    /**
     * This stub always returns true and replaces any entity with the same id; the game refuses an
     * entity whose UUID is already present.
     */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        return true;
    }
    public void removeEntity(Entity entity) { entities.remove(entity.getId(), entity); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities.values()) if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) found.add(e);
        return found;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities.values()) if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) found.add(type.cast(e));
        return found;
    }

    /** The first full block the segment enters; a miss at the end otherwise. */
    public BlockHitResult clip(Vec3 from, Vec3 to) {
        AABB span = new AABB(from, to);
        BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int x = (int) Math.floor(span.minX); x <= Math.floor(span.maxX); x++)
            for (int y = (int) Math.floor(span.minY); y <= Math.floor(span.maxY); y++)
                for (int z = (int) Math.floor(span.minZ); z <= Math.floor(span.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (getBlockState(pos).isAir()) continue;
                    AABB cube = new AABB(x, y, z, x + 1, y + 1, z + 1);
                    Vec3 hit = cube.contains(from) ? from : cube.clip(from, to).orElse(null);
                    if (hit == null || from.distanceToSqr(hit) >= bestDistance) continue;
                    bestDistance = from.distanceToSqr(hit);
                    best = new BlockHitResult(hit, face(cube, hit), pos, hit == from);
                }
        Vec3 d = to.subtract(from);
        return best != null ? best : BlockHitResult.miss(to, Direction.getNearest(-d.x, -d.y, -d.z), BlockPos.containing(to));
    }

    private static Direction face(AABB cube, Vec3 p) {
        double[] gaps = {p.y - cube.minY, cube.maxY - p.y, p.z - cube.minZ, cube.maxZ - p.z, p.x - cube.minX, cube.maxX - p.x};
        int best = 0;
        for (int i = 1; i < 6; i++) if (Math.abs(gaps[i]) < Math.abs(gaps[best])) best = i;
        return Direction.values()[best];
    }
}
