// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The integrated server: one world folder, the overworld, the players, a task queue drained each
 * tick, and tracking of its entities into the client's level.
 */
public class MinecraftServer {
    private final Path worldDirectory;
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<Integer, Placement> tracked = new HashMap<>();

    private record Placement(double x, double y, double z, float yaw, float pitch) {
        Placement(Entity e) { this(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot()); }
    }

    public MinecraftServer(Path worldDirectory) { this.worldDirectory = worldDirectory; }

    public Path getWorldPath(LevelResource resource) { return worldDirectory.resolve(resource.id()).normalize(); }
    public ServerLevel overworld() { return overworld; }
    public PlayerList getPlayerList() { return playerList; }
    public void execute(Runnable task) { tasks.add(task); }

    /** Creates the world folder, loads the saved entities and posts ServerStartedEvent. */
    public void start() {
        try {
            Files.createDirectories(worldDirectory);
            // Entities and placed blocks live in one entities.dat here, not in the game's region
            // files.
            CompoundTag saved = read(worldDirectory.resolve("entities.dat"));
            for (Tag tag : saved.getList("Entities", Tag.TAG_COMPOUND)) {
                CompoundTag data = (CompoundTag) tag;
                EntityType<?> type = RegisterEvent.lookup(Registries.ENTITY_TYPE, ResourceLocation.parse(data.getString("id")));
                Entity entity = type == null ? null : type.create(overworld);
                if (entity == null) continue;
                entity.load(data);
                overworld.addFreshEntity(entity);
            }
            for (Tag tag : saved.getList("Blocks", Tag.TAG_COMPOUND)) {
                Block block = RegisterEvent.lookup(Registries.BLOCK, ResourceLocation.parse(((CompoundTag) tag).getString("id")));
                // Only the block id is kept, so every block comes back in its default state; the
                // game saves full states with their properties.
                if (block != null) overworld.setBlock(BlockPos.of(((CompoundTag) tag).getLong("pos")), block.defaultBlockState(), 3);
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** A player joins where it left, or at 0.5, 64, 0.5. */
    public ServerPlayer join(UUID id, boolean hasClient) {
        ServerPlayer player = new ServerPlayer(this, id, hasClient);
        player.moveTo(0.5, 64, 0.5, 0, 0);
        try {
            CompoundTag saved = read(worldDirectory.resolve("playerdata").resolve(id + ".dat"));
            if (saved.hasUUID("UUID")) player.load(saved);
        } catch (IOException e) { throw new UncheckedIOException(e); }
        playerList.add(player);
        player.syncInventory();
        return player;
    }

    public void logout(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(worldDirectory.resolve("playerdata").resolve(player.getUUID() + ".dat"), player.saveWithoutId(new CompoundTag()));
        playerList.remove(player);
    }

    /** The queue, ServerTickEvent.Post, entity ticks, then tracking and the players' hands. */
    public void tick(ClientLevel client) {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        // Only Post is posted, and before entities tick; the game posts Pre before the level tick
        // and Post after it.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        overworld.entities().forEach(Entity::tick);
        if (client != null) track(client);
        playerList.getPlayers().forEach(ServerPlayer::syncInventory);
    }

    /** Placed blocks are copied; new entities are made on the client with the same id and UUID; changes are copied; removed ones go. */
    private void track(ClientLevel client) {
        if (!client.placedBlocks().equals(overworld.placedBlocks())) {
            client.placedBlocks().clear();
            client.placedBlocks().putAll(overworld.placedBlocks());
        }
        Set<Integer> present = new HashSet<>();
        // Every entity is copied each tick whatever its distance, with no packets; the game sends
        // entities only to players in tracking range, at their update interval.
        for (Entity entity : overworld.entities()) {
            present.add(entity.getId());
            Entity copy = client.getEntity(entity.getId());
            if (copy == null) {
                copy = entity.getType().create(client);
                if (copy == null) continue;
                copy.setId(entity.getId());
                copy.setUUID(entity.getUUID());
                copy.getEntityData().assignValues(entity.getEntityData().getAll());
                entity.getEntityData().packDirty();
                copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
                client.addFreshEntity(copy);
            } else {
                copy.getEntityData().assignValues(entity.getEntityData().packDirty());
                if (entity.hasImpulse || !new Placement(entity).equals(tracked.get(entity.getId()))) copy.lerpTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot(), 3);
            }
            entity.hasImpulse = false;
            tracked.put(entity.getId(), new Placement(entity));
        }
        for (Entity copy : client.entities()) if (!present.contains(copy.getId())) { client.removeEntity(copy); tracked.remove(copy.getId()); }
    }

    /** ServerStoppingEvent, players out, the world's entities saved through their hooks, ServerStoppedEvent. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.getPlayers().forEach(this::logout);
        ListTag list = new ListTag();
        for (Entity entity : overworld.entities()) {
            CompoundTag tag = new CompoundTag();
            tag.putString("id", RegisterEvent.nameOf(Registries.ENTITY_TYPE, entity.getType()).toString());
            list.add(entity.saveWithoutId(tag));
        }
        ListTag blocks = new ListTag();
        overworld.placedBlocks().forEach((pos, state) -> {
            CompoundTag tag = new CompoundTag();
            tag.putLong("pos", pos.asLong());
            tag.putString("id", String.valueOf(RegisterEvent.nameOf(Registries.BLOCK, state.getBlock())));
            blocks.add(tag);
        });
        CompoundTag root = new CompoundTag();
        root.put("Entities", list);
        root.put("Blocks", blocks);
        save(worldDirectory.resolve("entities.dat"), root);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    private static CompoundTag read(Path file) throws IOException {
        if (!Files.exists(file)) return new CompoundTag();
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) { return CompoundTag.readTag(in); }
    }

    private static void save(Path file, CompoundTag tag) {
        try {
            Files.createDirectories(file.getParent());
            // Written uncompressed; the game writes player and level files GZIP-compressed.
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
                out.writeByte(Tag.TAG_COMPOUND);
                tag.write(out);
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
