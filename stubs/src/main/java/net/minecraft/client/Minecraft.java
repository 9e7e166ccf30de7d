// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client and the one-thread game loop: it loads the mod once, runs the integrated server and
 * the client at 20 ticks a second, and plays the player's clicks as the game does.
 */
public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Font font = new Font();
    public final IEventBus modBus = BusBuilder.builder().build();
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private final UUID profile = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));
    private ClientPacketListener connection;
    private MinecraftServer server;
    private long nextTick;
    private final BufferedImage frame = new BufferedImage(640, 360, BufferedImage.TYPE_INT_ARGB);

    private Minecraft(File gameDirectory) { this.gameDirectory = gameDirectory; }

    /** Loads the mod on the client, once a JVM, as the game does once a run. */
    public static synchronized Minecraft start(File gameDirectory) {
        if (instance != null) throw new IllegalStateException("The game is already running");
        instance = new Minecraft(gameDirectory);
        ModLoader.load(instance.modBus, Dist.CLIENT);
        return instance;
    }

    public static Minecraft getInstance() { return instance; }
    public boolean isSameThread() { return Thread.currentThread() == thread; }
    public void execute(Runnable task) { tasks.add(task); }
    public ClientPacketListener getConnection() { return connection; }
    public ServerData getCurrentServer() { return null; }
    public MinecraftServer getSingleplayerServer() { return server; }
    public TextureManager getTextureManager() { return textureManager; }
    public Entity getCameraEntity() { return player; }

    /** Starts the server of world "world" in saves/ and joins it. */
    public void startWorld(String world) {
        server = new MinecraftServer(gameDirectory.toPath().resolve("saves").resolve(world));
        server.start();
        level = new ClientLevel();
        player = new LocalPlayer(level, profile);
        connection = new ClientPacketListener();
        ServerPlayer joined = server.join(profile, true);
        player.moveTo(joined.getX(), joined.getY(), joined.getZ(), joined.getYRot(), joined.getXRot());
    }

    /** Leaves the world (LoggingOut), then stops and saves the server. */
    public void stopWorld() {
        if (server == null) return;
        setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        connection = null;
        player = null;
        level = null;
        hitResult = null;
        server.stop();
        server = null;
        tasks.clear();
    }

    public ServerPlayer serverPlayer() { return server == null ? null : server.getPlayerList().getPlayer(profile); }

    /** Calls removed() on the old screen and init on the new one at 640 x 360. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, 640, 360);
        System.out.println("[screen] " + (next == null ? "closed" : next.getClass().getSimpleName()));
    }

    /** One tick at 20 a second: the server, then the client's queue, ClientTickEvent.Post and the screen. */
    public void tick() {
        long now = System.nanoTime();
        if (nextTick > now) {
            try { Thread.sleep((nextTick - now) / 1_000_000L, (int) ((nextTick - now) % 1_000_000L)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        nextTick = Math.max(now, nextTick) + 50_000_000L;
        if (server != null) server.tick(level);
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (level != null) level.entities().forEach(Entity::tick);
        if (screen != null) screen.tick();
        renderFrame();
    }

    /** The frame a tick shows: the entities, then the open screen (off screen). */
    private void renderFrame() {
        if (level != null) renderEntities(new MultiBufferSource.Recording());
        if (screen != null) screen.render(new GuiGraphics(frame), 0, 0, 1F);
    }

    /** The vanilla target: the nearer of the block hit (4.5) and an entity box hit (3). */
    private HitResult pick() {
        Vec3 eye = player.getEyePosition(1F), look = player.getViewVector(1F);
        double blockReach = player.blockInteractionRange(), entityReach = player.entityInteractionRange();
        double reach = Math.max(blockReach, entityReach);
        HitResult block = player.pick(reach, 1F, false);
        double blockDistance = block.getType() == HitResult.Type.MISS ? reach * reach : eye.distanceToSqr(block.getLocation());
        Vec3 end = eye.add(look.scale(reach));
        AABB search = player.getBoundingBox().expandTowards(look.scale(reach)).inflate(1);
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(player, eye, end, search, e -> !e.isSpectator() && e.isPickable(), blockDistance);
        crosshairPickEntity = null;
        if (entity != null && eye.distanceToSqr(entity.getLocation()) <= entityReach * entityReach) {
            crosshairPickEntity = entity.getEntity();
            return entity;
        }
        if (block.getType() != HitResult.Type.MISS && blockDistance <= blockReach * blockReach) return block;
        return BlockHitResult.miss(end, Direction.getNearest(-look.x, -look.y, -look.z), BlockPos.containing(end));
    }

    private boolean cancelled(boolean attack, InteractionHand hand) {
        hitResult = pick();
        InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(attack, hand));
        if (event.isCanceled() && event.shouldSwingHand()) System.out.println("[swing] " + hand);
        return event.isCanceled();
    }

    /** Right click: main hand, then the off hand if the main hand's did not consume the click. */
    public void startUseItem() {
        for (InteractionHand hand : InteractionHand.values()) {
            if (cancelled(false, hand)) return;
            InteractionResult result = use(player, level, hand);
            ServerPlayer sp = serverPlayer();
            if (sp != null) use(sp, sp.level(), hand);
            if (result.consumesAction()) return;
        }
    }

    /** Follows the game on hitResult, on the given side's player and level. */
    private InteractionResult use(Player who, Level where, InteractionHand hand) {
        ItemStack stack = who.getItemInHand(hand);
        if (hitResult instanceof EntityHitResult hit) {
            Entity target = where.getEntity(hit.getEntity().getId());
            return target == null ? InteractionResult.PASS : target.interact(who, hand);
        }
        if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            if (!(who.isShiftKeyDown() && !stack.isEmpty())) {
                InteractionResult result = where.getBlockState(hit.getBlockPos()).useWithoutItem(where, who, hit);
                if (result.consumesAction()) return result;
            }
            return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(who, hand, hit));
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().use(where, who, hand).getResult();
    }

    /** Left click with the main hand: an entity is hurt on the server by the player. */
    public void startAttack() {
        if (cancelled(true, InteractionHand.MAIN_HAND)) return;
        ServerPlayer sp = serverPlayer();
        if (hitResult instanceof EntityHitResult hit && sp != null) {
            Entity target = sp.serverLevel().getEntity(hit.getEntity().getId());
            if (target != null) System.out.println("[attack] " + target.getType() + " #" + target.getId() + " hurt: " + target.hurt(new DamageSource(sp), 1F));
        }
    }

    /** Draws every client entity that has a renderer, at its offset from the camera. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void renderEntities(MultiBufferSource buffers) {
        Vec3 camera = player.getEyePosition(1F);
        for (Entity entity : level.entities()) {
            EntityRenderer renderer = renderers.get(entity.getType());
            if (renderer == null) continue;
            PoseStack pose = new PoseStack();
            pose.translate(entity.getX() - camera.x, entity.getY() - camera.y, entity.getZ() - camera.z);
            // Daylight: sky light 15, block light 0.
            renderer.render(entity, entity.getYRot(), 1F, pose, buffers, 15 << 20);
        }
    }
}
