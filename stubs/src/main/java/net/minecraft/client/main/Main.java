// Stand-in for the host (Minecraft 1.21.1 / NeoForge): the console that starts the game and plays a player's input.
package net.minecraft.client.main;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Starts the game in a game directory, joins one player at 0.5, 64, 0.5 and reads commands, one a
 * line, from a file argument or standard input.
 */
public final class Main {
    private final Minecraft mc;
    private double mouseX, mouseY;

    private Main(Minecraft mc) { this.mc = mc; }

    /**
     * The game's Main parses many launch options and opens a window; this one reads only --gameDir
     * and a command file, then plays text commands against the client and server.
     */
    public static void main(String[] args) throws Exception {
        // The game's --gameDir option defaults to the working directory; here it defaults to
        // run/game.
        File gameDirectory = new File("run/game");
        Path commands = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gameDir") && i + 1 < args.length) gameDirectory = new File(args[++i]);
            else commands = Path.of(args[i]);
        }
        Minecraft mc = Minecraft.start(gameDirectory);
        mc.startWorld("world");
        System.out.println("[game] joined world in " + gameDirectory + " at 0.5, 64, 0.5");
        Main console = new Main(mc);
        try (BufferedReader in = commands != null ? Files.newBufferedReader(commands) : new BufferedReader(new InputStreamReader(System.in))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    if (!console.run(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).strip() : "")) break;
                } catch (RuntimeException e) {
                    System.out.println("[error] " + e);
                }
            }
        }
        mc.stopWorld();
        System.out.println("[game] stopped");
        System.exit(0);
    }

    /** Runs one command; false ends the game. */
    private boolean run(String command, String rest) {
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        ServerPlayer sp = mc.serverPlayer();
        Screen screen = mc.screen;
        switch (command) {
            case "tab" -> ModLoader.TABS.forEach((tab, items) -> System.out.println("[tab] " + tab.location() + ": " + items));
            case "give" -> {
                ItemStack stack = a[0].equals("empty") ? ItemStack.EMPTY : new ItemStack(item(a[0]));
                sp.setItemInHand(a.length > 1 && a[1].equals("offhand") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, stack);
                sp.syncInventory();
                System.out.println("[give] " + stack);
            }
            case "pos" -> { for (Player p : new Player[] {sp, mc.player}) p.moveTo(num(a[0]), num(a[1]), num(a[2]), p.getYRot(), p.getXRot()); }
            case "look" -> { for (Player p : new Player[] {sp, mc.player}) p.moveTo(p.getX(), p.getY(), p.getZ(), (float) num(a[0]), (float) num(a[1])); }
            case "sneak" -> { sp.setShiftKeyDown(a[0].equals("on")); mc.player.setShiftKeyDown(a[0].equals("on")); }
            case "use" -> { mc.startUseItem(); System.out.println("[use] target " + mc.hitResult); }
            case "attack" -> { mc.startAttack(); System.out.println("[attack] target " + mc.hitResult); }
            case "click" -> { mouseX = num(a[0]); mouseY = num(a[1]); System.out.println("[click] " + (screen != null && screen.mouseClicked(mouseX, mouseY, 0))); }
            case "press" -> press(screen, rest);
            case "drag" -> {
                double x = num(a[0]), y = num(a[1]);
                System.out.println("[drag] " + (screen != null && screen.mouseDragged(x, y, 0, x - mouseX, y - mouseY)));
                mouseX = x; mouseY = y;
            }
            case "release" -> System.out.println("[release] " + (screen != null && screen.mouseReleased(mouseX, mouseY, 0)));
            case "type" -> { for (char c : rest.toCharArray()) if (screen != null) screen.charTyped(c, 0); }
            case "backspace" -> { for (int i = a.length > 0 ? Integer.parseInt(a[0]) : 1; i > 0 && screen != null; i--) screen.keyPressed(EditBox.KEY_BACKSPACE, 0, 0); }
            case "escape" -> { if (screen != null) screen.keyPressed(Screen.KEY_ESCAPE, 0, 0); }
            case "tick" -> { for (int i = a.length > 0 ? Integer.parseInt(a[0]) : 1; i > 0; i--) mc.tick(); }
            case "screen" -> printScreen(screen);
            case "screenshot" -> screenshot(screen, rest);
            case "render" -> render();
            case "entities" -> { entities("client", mc.level); entities("server", sp.serverLevel()); }
            case "inventory" -> {
                System.out.println("[inventory] server main " + sp.getMainHandItem() + ", off " + sp.getOffhandItem());
                System.out.println("[inventory] client main " + mc.player.getMainHandItem() + ", off " + mc.player.getOffhandItem());
            }
            case "shaders" -> { IrisApi.getInstance().setShaderPackInUse(a[0].equals("on")); System.out.println("[shaders] " + a[0]); }
            case "restart" -> { mc.stopWorld(); mc.startWorld("world"); System.out.println("[game] restarted and rejoined"); }
            case "quit" -> { return false; }
            default -> System.out.println("[error] unknown command " + command);
        }
        return true;
    }

    private static double num(String text) { return Double.parseDouble(text); }

    private static Item item(String name) {
        if (name.contains(":")) {
            Item item = RegisterEvent.lookup(Registries.ITEM, ResourceLocation.parse(name));
            if (item != null) return item;
        }
        for (Map.Entry<ResourceLocation, Object> e : RegisterEvent.REGISTRIES.getOrDefault(Registries.ITEM, Map.of()).entrySet())
            if (e.getKey().getPath().equals(name)) return (Item) e.getValue();
        throw new IllegalArgumentException("no item " + name);
    }

    private static String kind(AbstractWidget w) {
        return w instanceof EditBox ? "edit" : w instanceof AbstractSliderButton ? "slider" : w instanceof Button ? "button" : w.getClass().getSimpleName();
    }

    private static String text(AbstractWidget w) { return w instanceof EditBox box ? box.getValue() : w.getMessage().getString(); }

    /** Clicks the centre of the first visible widget showing that text. */
    private void press(Screen screen, String label) {
        AbstractWidget target = screen == null ? null : screen.widgets().stream().filter(w -> w.visible && text(w).equals(label)).findFirst().orElse(null);
        if (target == null) { System.out.println("[press] no widget '" + label + "'"); return; }
        mouseX = target.getX() + target.getWidth() / 2.0;
        mouseY = target.getY() + target.getHeight() / 2.0;
        boolean taken = screen.mouseClicked(mouseX, mouseY, 0);
        screen.mouseReleased(mouseX, mouseY, 0);
        System.out.println("[press] " + label + (taken ? "" : " (inactive)"));
    }

    private GuiGraphics draw(Screen screen, BufferedImage image) {
        GuiGraphics graphics = new GuiGraphics(image);
        graphics.fill(0, 0, image.getWidth(), image.getHeight(), 0xFF7BA4D9);
        screen.render(graphics, (int) mouseX, (int) mouseY, 0F);
        return graphics;
    }

    private void printScreen(Screen screen) {
        if (screen == null) { System.out.println("[screen] none"); return; }
        System.out.println("[screen] " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        for (AbstractWidget w : screen.widgets())
            if (w.visible) System.out.printf("  %s \"%s\" %s at %d,%d %dx%d%n", kind(w), text(w), w.active ? "active" : "inactive", w.getX(), w.getY(), w.getWidth(), w.getHeight());
        System.out.println("  text: " + draw(screen, new BufferedImage(640, 360, BufferedImage.TYPE_INT_ARGB)).drawn);
    }

    private void screenshot(Screen screen, String file) {
        BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_ARGB);
        if (screen != null) draw(screen, image);
        try {
            ImageIO.write(image, "png", new File(file));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        System.out.println("[screenshot] " + file);
    }

    private void render() {
        MultiBufferSource.Recording buffers = new MultiBufferSource.Recording();
        mc.renderEntities(buffers);
        if (buffers.buffers.isEmpty()) System.out.println("[render] nothing drawn");
        for (Map.Entry<RenderType, List<MultiBufferSource.Vertex>> e : buffers.buffers.entrySet()) {
            RenderType type = e.getKey();
            System.out.println("[render] " + type + " texture " + type.texture() + " shader " + type.shaderName() + " " + type.shardNames() + ": " + e.getValue().size() + " vertices");
            e.getValue().forEach(v -> System.out.println("  " + v));
        }
    }

    private static void entities(String side, Level level) {
        for (Entity e : level.entities()) {
            StringBuilder data = new StringBuilder();
            e.getEntityData().getAll().forEach(v -> data.append(data.length() == 0 ? "" : ", ").append(v.accessor().id()).append('=').append(v.value()));
            System.out.printf("[entities] %s %s #%d at %.3f, %.3f, %.3f yaw %.1f pitch %.1f {%s}%n", side, e.getType(), e.getId(), e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot(), data);
        }
        if (level.entities().isEmpty()) System.out.println("[entities] " + side + " none");
    }
}
