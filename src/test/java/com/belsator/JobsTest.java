/*
 * Drives one world through the mod's player-facing jobs in the order set by @Order: registration,
 * placing and opening a scanner, preparing and importing images, browsing with the wand, then
 * placing, drawing, editing, reloading and removing canvases. Each test builds on what the one
 * before left behind. That includes the scanner at (0, 64, -1), the two imported images, the
 * wand's selection and the canvas placed in test 7, so running a test alone or reordering them
 * will fail. All input goes through TestGame, which moves the client and server player together
 * and ticks the game until a condition holds.
 */
package com.belsator;

import static com.belsator.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belsator.client.CanvasTransformScreen;
import com.belsator.client.ClientAccess;
import com.belsator.client.ClientImages;
import com.belsator.client.LibraryScreen;
import com.belsator.client.ScannerScreen;
import com.belsator.entity.CanvasEntity;
import com.belsator.network.Message;
import com.belsator.network.Network;
import com.belsator.network.ServerController;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The jobs a player does, in the order a player does them, in one world. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    /**
     * world("world") does nothing when a player is already in "world", so this only reloads if
     * another test class, such as ClientSideTest with its "rules" world, left the game elsewhere.
     */
    @BeforeAll static void enter() { world("world"); }

    /**
     * Returns the first CanvasEntity in the given level, or null. Passing MC.level or the server
     * level lets a test compare what each side sees. Tests that use it keep at most one canvas
     * alive, since later ones would be ignored.
     */
    private static CanvasEntity canvas(Level level) {
        return level.entities().stream().filter(e -> e instanceof CanvasEntity).map(e -> (CanvasEntity) e).findFirst().orElse(null);
    }

    private static List<String> rows() {
        // Keeps widgets whose top edge lies from y 80 up to, but not including, 270, which the
        // library test treats as its result rows; a screen must be open or MC.screen.widgets()
        // throws.
        return MC.screen.widgets().stream().filter(w -> w.visible && w.getY() >= 80 && w.getY() < 270).map(w -> w.getMessage().getString()).toList();
    }

    /**
     * The hand must be empty because the block opens its screen only from useWithoutItem. Facing
     * yaw 180 with pitch 60 from (0.5, 64, 0.5) aims at the scanner placed at (0, 64, -1) in test
     * 2. The until call fails after 200 ticks if no ScannerScreen appears.
     */
    private static void openScanner() {
        hold(null);
        stand(0.5, 64, 0.5, 180, 60);
        MC.startUseItem();
        until("scanner screen", () -> MC.screen instanceof ScannerScreen);
    }

    /**
     * assertSame checks that each registry lookup returns the very instance the mod holds. The
     * list check fixes the creative tab order as scanner item then wand.
     */
    @Test @Order(1) void loadingRegistersTheModsPartsTabChannelRendererAndShader() {
        assertSame(BelsaTor.SCANNER.get(), RegisterEvent.lookup(Registries.BLOCK, ResourceLocation.parse("belsator:image_scanner")));
        assertSame(BelsaTor.WAND.get(), RegisterEvent.lookup(Registries.ITEM, ResourceLocation.parse("belsator:image_wand")));
        assertSame(BelsaTor.SCANNER_ITEM.get(), RegisterEvent.lookup(Registries.ITEM, ResourceLocation.parse("belsator:image_scanner")));
        assertSame(BelsaTor.CANVAS.get(), RegisterEvent.lookup(Registries.ENTITY_TYPE, ResourceLocation.parse("belsator:canvas")));
        assertEquals(List.of(BelsaTor.SCANNER_ITEM.get(), BelsaTor.WAND.get()), ModLoader.TABS.get(CreativeModeTabs.FUNCTIONAL_BLOCKS).stream().map(ItemStack::getItem).toList());
        assertEquals("4", PayloadRegistrar.REGISTERED.get(ResourceLocation.parse("belsator:to_server")).version());
        assertTrue(MC.renderers.containsKey(BelsaTor.CANVAS.get()));
    }

    /**
     * A stone block is placed first while facing yaw 0, then the scanner while facing yaw 180; the
     * assertion confirms the scanner ended up at (0, 64, -1). The second half calls openScanner on
     * the server directly for a player moved to z 8.5. It expects no screen after three ticks, so
     * the server itself refuses by distance.
     */
    @Test @Order(2) void rightClickingAPlacedScannerOpensItsScreenButNotFromNineBlocksAway() {
        hold(new net.minecraft.world.item.BlockItem(Blocks.STONE, new net.minecraft.world.item.Item.Properties()));
        stand(0.5, 64, 0.5, 0, 60);
        MC.startUseItem();
        hold(BelsaTor.SCANNER_ITEM.get());
        stand(0.5, 64, 0.5, 180, 60);
        MC.startUseItem();
        assertTrue(server().serverLevel().getBlockState(new BlockPos(0, 64, -1)).is(BelsaTor.SCANNER.get()));
        openScanner();
        MC.setScreen(null);
        stand(0.5, 64, 8.5, 180, 0);
        ServerController.openScanner(server(), new BlockPos(0, 64, -1));
        tick(3);
        assertNull(MC.screen);
    }

    /**
     * Each retype replaces the path field's text with an absolute path under DIR. The screen must
     * report a failure for the text file, a note for the GIF and the size for the PNG. The click
     * at that point halves the resolution, taking 200 × 100 to 100 × 50.
     */
    @Test @Order(3) void preparingShowsAScaledPreviewOrWhyItFailed() {
        openScanner();
        retype(200, 103, DIR.resolve("notes.txt").toString());
        until("failure", () -> drawn().contains("|Failed: Only PNG, JPEG and GIF images are supported|"));
        retype(200, 103, DIR.resolve("anim.gif").toString());
        until("gif note", () -> drawn().contains("animated GIF"));
        retype(200, 103, DIR.resolve("picture.png").toString());
        until("ready", () -> drawn().contains("|Ready: 200 × 100, 1 KB|"));
        assertTrue(drawn().contains("|picture.png|"), "name suggested from the file name");
        click(263.5, 161);
        until("half size", () -> drawn().contains("|Ready: 100 × 50, 1 KB|"));
        assertTrue(drawn().contains("Resolution: 50%"));
    }

    /**
     * A name of a single space must leave Import inactive, so blank names are refused before any
     * upload. The stored width of 100 shows the 50% resolution chosen in test 3 carried into the
     * upload. The .properties file is looked for under saves/world/belsator/images/<player
     * uuid>/<image id>. The second import is of photo.jpg at its full 120 × 160.
     */
    @Test @Order(4) void importingStoresTheImageAndPushesTheCatalogue() throws Exception {
        retype(300, 129, " ");
        assertFalse(MC.screen.widgets().stream().filter(w -> w.getMessage().getString().equals("Import")).findFirst().orElseThrow().active);
        retype(300, 129, "picture.png");
        press("Import");
        until("upload complete", () -> MC.screen == null && ClientAccess.images().size() == 1);
        UUID picture = image("picture.png");
        assertEquals(100, ClientAccess.images().get(picture).width());
        assertTrue(Files.exists(DIR.resolve("saves/world/belsator/images/" + server().getUUID() + "/" + picture + ".properties")));
        openScanner();
        retype(200, 103, DIR.resolve("photo.jpg").toString());
        until("ready", () -> drawn().contains("Ready: 120 × 160"));
        press("Import");
        until("second image", () -> ClientAccess.images().size() == 2);
    }

    /**
     * With the wand, looking up (pitch -60) opens the library, which must list both imported
     * images. The query "PHO" still matches "photo.jpg", so the filter ignores case here. Pressing
     * the row makes the client fetch that image's texture, after which the details line shows its
     * size and format.
     */
    @Test @Order(5) void theLibrarySearchesAndPreviews() {
        hold(BelsaTor.WAND.get());
        stand(0.5, 64, 0.5, 0, -60);
        MC.startUseItem();
        until("library", () -> MC.screen instanceof LibraryScreen && rows().size() == 2);
        retype(200, 60, "PHO");
        assertEquals(List.of("photo.jpg"), rows());
        press("photo.jpg");
        until("preview", () -> ClientImages.get(image("photo.jpg")) != null);
        assertTrue(drawn().contains("120 × 160 JPG"));
    }

    /**
     * The library opened in test 5 is still the current screen. The wait is on the client copy of
     * the wand, and the assertion then checks that the server's stack holds the photo's id as a
     * string.
     */
    @Test @Order(6) void selectingPutsTheImageOnTheWand() {
        press("Select");
        until("selected", () -> !BelsaTor.getSelected(MC.player.getMainHandItem()).isEmpty());
        assertEquals(image("photo.jpg").toString(), BelsaTor.getSelected(server().getMainHandItem()));
    }

    /**
     * Looking down at yaw 0 places a canvas of the selected photo: it must face yaw -180, sit at z
     * 0.965 and cost the wand one point of damage. The second use, at yaw 90, places a canvas flat
     * on the floor, found by its x rotation of -90.
     */
    @Test @Order(7) void placingHangsACanvasOnAWallOrUprightOnTheFloorAndSpendsDurability() {
        stand(0.5, 64, 0.5, 0, 60);
        MC.startUseItem();
        until("canvas on the client", () -> canvas(MC.level) != null);
        CanvasEntity canvas = canvas(MC.level);
        assertEquals(image("photo.jpg").toString(), canvas.getImageId());
        assertEquals(1.5F, canvas.getCanvasWidth(), 1e-4);
        assertEquals(-180F, canvas.getYRot());
        assertEquals(0.965, canvas.getZ(), 1e-6);
        assertEquals(1, server().getMainHandItem().getDamageValue());
        // On the floor to the west the image's top edge (v = 0) lies beyond its bottom edge, so it reads upright.
        stand(0.5, 64, 0.5, 90, 60);
        MC.startUseItem();
        until("floor canvas", () -> MC.level.entities().stream().anyMatch(e -> e.getXRot() == -90F));
        // Vertices with a normal pointing mostly up (y > 0.5) are the floor canvas's face. Every v
        // = 0 vertex must lie at smaller x than every v = 1 vertex.
        List<MultiBufferSource.Vertex> face = render().getValue().stream().filter(v -> v.normal.y > 0.5F).toList();
        assertTrue(face.stream().filter(v -> v.v == 0F).allMatch(top -> face.stream().filter(v -> v.v == 1F).allMatch(bottom -> top.position.x < bottom.position.x)));
        // The floor canvas is removed on the server, and the test waits until the client drops it
        // too, so later tests see exactly one canvas.
        server().serverLevel().entities().stream().filter(e -> e.getXRot() == -90F).findFirst().orElseThrow().discard();
        until("floor canvas gone", () -> MC.level.entities().stream().noneMatch(e -> e.getXRot() == -90F));
    }

    /**
     * Records one frame of entity rendering and requires a single render type, returning it with
     * its vertices. Every later caller therefore needs the world to hold one visible canvas.
     */
    private static Map.Entry<RenderType, List<MultiBufferSource.Vertex>> render() {
        MultiBufferSource.Recording buffers = new MultiBufferSource.Recording();
        MC.renderEntities(buffers);
        assertEquals(1, buffers.buffers.size());
        return buffers.buffers.entrySet().iterator().next();
    }

    /**
     * One canvas gives 8 recorded vertices. Emission set on the server shows on the client after
     * one tick as an overlay of 750 for strength 0.75. With a shader pack reported in use, the
     * canvas switches to entity_translucent_cull and its light becomes block 180, sky 240, packed
     * as block | sky << 16. The finally clears the flag so later tests draw with the mod's own
     * shader again.
     */
    @Test @Order(8) void theCanvasIsDrawnWithItsTextureAndGlow() {
        var drawn = render();
        assertEquals(8, drawn.getValue().size());
        assertEquals(ClientImages.get(image("photo.jpg")).location(), drawn.getKey().texture());
        assertEquals("belsator:canvas", drawn.getKey().shaderName());
        canvas(server().serverLevel()).setEmissive(true);
        canvas(server().serverLevel()).setEmissionStrength(0.75F);
        tick(1);
        assertEquals(750, render().getValue().get(0).overlay);
        IrisApi.getInstance().setShaderPackInUse(true);
        try {
            drawn = render();
            assertEquals("entity_translucent_cull", drawn.getKey().toString());
            assertEquals(180 | 240 << 16, drawn.getValue().get(0).light);
        } finally {
            IrisApi.getInstance().setShaderPackInUse(false);
        }
    }

    /**
     * Using the wand on the canvas opens the editor, and the click at that point moves the
     * server's canvas to x ≈ 1.522. The client then moves its own copy to 4.5 and sends a
     * TRANSFORM change for that spot. The server must refuse it and push 1.522 back to the client,
     * while the editor keeps showing 1.02.
     */
    @Test @Order(9) void editingMovesTheCanvasAndARefusedChangeSnapsBack() {
        stand(0.5, 64, 0.5, 0, 60);
        MC.startUseItem();
        until("editor", () -> MC.screen instanceof CanvasTransformScreen);
        click(120, 117);
        until("moved", () -> Math.abs(canvas(server().serverLevel()).getX() - 1.522) < 0.01);
        CanvasEntity client = canvas(MC.level);
        client.moveTo(4.5, client.getY(), client.getZ(), 180, 0);
        CompoundTag change = new CompoundTag();
        change.putInt("entity", client.getId());
        change.putDouble("x", 4.5);
        change.putDouble("y", client.getY());
        change.putDouble("z", client.getZ());
        change.putFloat("yaw", 180);
        change.putFloat("scale", 1);
        Network.sendToServer(Message.of(Network.TRANSFORM, change));
        until("corrected", () -> Math.abs(canvas(MC.level).getX() - 1.522) < 0.01);
        assertEquals(1.522, canvas(server().serverLevel()).getX(), 0.01);
        assertTrue(drawn().contains("|1.02|"));
        press("Done");
    }

    /**
     * Stopping and restarting the world reloads it from disk. The canvas must come back with the
     * same UUID and position, and the catalogue must again hold two images. The wait needs the
     * client texture too, so the image data is downloaded again after the restart.
     */
    @Test @Order(10) void restartingBringsBackTheImagesAndTheCanvas() {
        UUID id = canvas(server().serverLevel()).getUUID();
        MC.stopWorld();
        MC.startWorld("world");
        until("canvas and its texture", () -> canvas(MC.level) != null && ClientImages.get(canvas(MC.level).getImageId()) != null);
        assertEquals(id, canvas(MC.level).getUUID());
        assertEquals(1.522, canvas(MC.level).getX(), 0.01);
        assertEquals(2, ClientAccess.images().size());
    }

    /**
     * Standing at x 1.5, near the canvas moved to x ≈ 1.522, sneak and attack must remove it on
     * both sides. The finally stops sneaking even if the wait fails, so later tests do not inherit
     * a sneaking player.
     */
    @Test @Order(11) void sneakLeftClickingRemovesTheCanvas() {
        stand(1.5, 64, 0.5, 0, 60);
        sneak(true);
        try {
            MC.startAttack();
            until("removed", () -> canvas(MC.level) == null);
        } finally {
            sneak(false);
        }
        assertNull(canvas(server().serverLevel()));
    }

    /**
     * A fresh canvas is placed at x 0.5 and a second use opens its editor. After the wand leaves
     * the hand, the same click that moved the canvas in test 9 must leave it at 0.5 on both sides.
     * The wand stack is saved first and handed back at the end for the next test.
     */
    @Test @Order(12) void anEditEndsWhenTheWandLeavesTheHands() {
        stand(0.5, 64, 0.5, 0, 60);
        MC.startUseItem();
        until("placed", () -> canvas(MC.level) != null);
        MC.startUseItem();
        until("editor", () -> MC.screen instanceof CanvasTransformScreen);
        ItemStack wand = server().getMainHandItem();
        hold(null);
        tick(2);
        click(120, 117);
        tick(3);
        assertEquals(0.5, canvas(server().serverLevel()).getX(), 1e-6);
        assertEquals(0.5, canvas(MC.level).getX(), 1e-6);
        MC.setScreen(null);
        hold(net.minecraft.world.InteractionHand.MAIN_HAND, wand);
    }

    /**
     * Stopping the world must empty the client catalogue. The finally restarts "world", which
     * TestGame's world field still names, so later classes find the game where they expect it.
     */
    @Test @Order(13) void leavingTheWorldDropsTheCatalogue() {
        assertFalse(ClientAccess.images().isEmpty());
        MC.stopWorld();
        try {
            assertTrue(ClientAccess.images().isEmpty());
        } finally {
            MC.startWorld("world");
        }
    }
}
