/*
 * Holds the single Minecraft instance every test class shares, built when this class is first
 * used. It wipes and refills target/test-game with sample files, then starts the "world" save.
 * Static helpers act as the player on both sides at once (moving, holding items, sneaking) and as
 * the mouse and keyboard on whichever screen is open. until ticks the game until a condition
 * holds, and the world field records the loaded save so classes can switch between worlds without
 * reloading needlessly.
 */
package com.belsator;

import static org.junit.jupiter.api.Assertions.fail;

import com.belsator.client.ClientAccess;
import com.belsator.core.ImageProcessorTest;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The one game a test run loads the mod into, with a player's hands, eyes and mouse. */
public final class TestGame {
    /**
     * Made absolute so that DIR.resolve(...).toString() yields full paths the tests can type into
     * the scanner's path field.
     */
    public static final Path DIR = Path.of("target", "test-game").toAbsolutePath();
    /**
     * Set by start() during class initialisation, so the sample files exist before the game is
     * started.
     */
    public static final Minecraft MC = start();

    private TestGame() {}

    private static Minecraft start() {
        try {
            // Reverse order deletes files before the folders that hold them; delete() results are
            // ignored.
            if (Files.exists(DIR)) try (Stream<Path> walk = Files.walk(DIR)) { walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
            Files.createDirectories(DIR);
            // The samples are a 200 × 100 red PNG, a 120 × 160 green JPEG, the two-frame GIF, and
            // a text file the scanner must reject.
            Files.write(DIR.resolve("picture.png"), ImageProcessorTest.image("png", 200, 100, 0xffff0000));
            Files.write(DIR.resolve("photo.jpg"), ImageProcessorTest.image("jpg", 120, 160, 0xff00ff00));
            Files.write(DIR.resolve("anim.gif"), ImageProcessorTest.gif());
            Files.writeString(DIR.resolve("notes.txt"), "not an image");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // DIR is the game directory, so saves land under DIR/saves, where JobsTest looks for
        // stored images.
        Minecraft mc = Minecraft.start(DIR.toFile());
        mc.startWorld("world");
        return mc;
    }

    public static ServerPlayer server() { return MC.serverPlayer(); }

    /**
     * Starts as "world" to match the save that start() loads.
     */
    private static String world = "world";

    /** Moves the player into that world (saves/<name>), leaving the one it is in. */
    public static void world(String name) {
        // Reloads unless a player exists and the name already matches, so even the same world is
        // started again if no player is in it.
        if (MC.player != null && name.equals(world)) return;
        MC.stopWorld();
        MC.startWorld(name);
        world = name;
    }

    public static void tick(int ticks) { for (int i = 0; i < ticks; i++) MC.tick(); }

    /** Ticks until the condition holds, for at most 10 seconds of game time. */
    public static void until(String what, BooleanSupplier condition) {
        // 200 ticks at 20 ticks per second. The condition is checked before each tick, so one that
        // already holds costs no tick.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            MC.tick();
        }
        fail("never happened: " + what);
    }

    /** Moves and turns both sides' player. */
    public static void stand(double x, double y, double z, float yaw, float pitch) {
        // Both copies are moved to the same spot so the client's aim and the server's reach checks
        // agree.
        for (Player p : new Player[] {server(), MC.player}) p.moveTo(x, y, z, yaw, pitch);
    }

    /**
     * null stands for an empty hand.
     */
    public static void hold(Item item) { hold(InteractionHand.MAIN_HAND, item == null ? ItemStack.EMPTY : new ItemStack(item)); }

    public static void hold(InteractionHand hand, ItemStack stack) {
        // Only the server stack is set; syncInventory sends it to the client player, so callers
        // tick or wait before relying on the client copy.
        server().setItemInHand(hand, stack);
        server().syncInventory();
    }

    public static void sneak(boolean on) { server().setShiftKeyDown(on); MC.player.setShiftKeyDown(on); }

    public static void click(double x, double y) {
        MC.screen.mouseClicked(x, y, 0);
        // The release is sent only if the press did not close the screen, since MC.screen is then
        // null.
        if (MC.screen != null) MC.screen.mouseReleased(x, y, 0);
    }

    /** Clicks the first visible widget showing the text. */
    public static void press(String label) {
        // Matches the label exactly and throws an AssertionError when no visible widget shows it,
        // then clicks that widget's centre.
        AbstractWidget widget = MC.screen.widgets().stream().filter(w -> w.visible && w.getMessage().getString().equals(label)).findFirst().orElseThrow(() -> new AssertionError("no widget " + label));
        click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
    }

    public static void type(String text) { for (char c : text.toCharArray()) MC.screen.charTyped(c, 0); }

    /** Replaces the text of the edit box at that point. */
    public static void retype(double x, double y, String text) {
        click(x, y);
        // 300 backspaces clear fields of up to 300 characters; longer existing text would partly
        // remain.
        for (int i = 0; i < 300; i++) MC.screen.keyPressed(EditBox.KEY_BACKSPACE, 0, 0);
        type(text);
    }

    /** What the open screen draws, joined by "|". */
    public static String drawn() {
        // Renders into a 640 × 360 image with the mouse at 0, 0, collecting every string the
        // screen draws. Joining with "|" lets tests match a whole text by wrapping it in "|...|".
        GuiGraphics graphics = new GuiGraphics(new BufferedImage(640, 360, BufferedImage.TYPE_INT_ARGB));
        MC.screen.render(graphics, 0, 0, 0F);
        return String.join("|", graphics.drawn);
    }

    /** The catalogue id of the image with that name. */
    public static UUID image(String name) {
        // Returns the first catalogue entry with exactly that name and throws if there is none.
        return ClientAccess.images().values().stream().filter(i -> i.name().equals(name)).findFirst().orElseThrow().id();
    }
}
