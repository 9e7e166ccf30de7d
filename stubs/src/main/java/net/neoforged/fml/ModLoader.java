// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Loads mods as the loader does: each META-INF/neoforge.mods.toml on the class path names mod ids;
 * its class path root is scanned for @Mod and @EventBusSubscriber classes. Then the registration
 * events are posted on the mod bus.
 */
public final class ModLoader {
    /**
     * Bootstraps mods from the class path rather than from mod files, then posts a fixed list of
     * registration and client events itself; the real FML ModLoader has no such single load call.
     */
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    public static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> TABS = new LinkedHashMap<>();
    private ModLoader() {}

    public static void load(IEventBus modBus, Dist dist) {
        try {
            Enumeration<URL> tomls = ModLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                Set<String> ids = new TreeSet<>();
                try (InputStream in = toml.openStream()) {
                    Matcher m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (m.find()) ids.add(m.group(1));
                }
                Path root = Path.of(toml.toURI()).getParent().getParent();
                List<Class<?>> subscribers = new ArrayList<>();
                for (Class<?> type : classes(root)) {
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && ids.contains(mod.value())) {
                        // Only a public constructor that takes the mod bus alone is used here; the
                        // loader also accepts mod constructors that take the mod container or the
                        // dist.
                        type.getConstructor(IEventBus.class).newInstance(modBus);
                        System.out.println("[loader] constructed mod " + mod.value());
                    }
                    EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
                    if (sub != null && ids.contains(sub.modid()) && Arrays.asList(sub.value()).contains(dist)) subscribers.add(type);
                }
                for (Class<?> type : subscribers) {
                    (type.getAnnotation(EventBusSubscriber.class).bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
        // The game's own stone block and item, for building walls from the console.
        RegisterEvent vanilla = new RegisterEvent(Registries.BLOCK);
        vanilla.register(Registries.BLOCK, ResourceLocation.withDefaultNamespace("stone"), () -> Blocks.STONE);
        vanilla.register(Registries.ITEM, ResourceLocation.withDefaultNamespace("stone"), () -> new BlockItem(Blocks.STONE, new Item.Properties()));
        // Only these three registries get a RegisterEvent in this stub, whereas the game posts one
        // for each of its registries.
        modBus.post(new RegisterEvent(Registries.BLOCK));
        modBus.post(new RegisterEvent(Registries.ITEM));
        modBus.post(new RegisterEvent(Registries.ENTITY_TYPE));
        modBus.post(new RegisterPayloadHandlersEvent());
        if (dist == Dist.CLIENT) {
            EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
            renderers.getProviders().forEach((type, provider) -> Minecraft.getInstance().renderers.put(type, provider.create(new EntityRendererProvider.Context())));
            modBus.post(new RegisterShadersEvent(location -> {
                InputStream in = ModLoader.class.getClassLoader().getResourceAsStream("assets/" + location.getNamespace() + "/" + location.getPath());
                if (in == null) throw new java.io.FileNotFoundException(location.toString());
                return in;
            }));
        }
        for (ResourceKey<CreativeModeTab> tab : CreativeModeTabs.ALL) TABS.put(tab, modBus.post(new BuildCreativeModeTabContentsEvent(tab)).getEntries());
    }

    private static List<Class<?>> classes(Path root) throws IOException, ClassNotFoundException {
        List<Class<?>> found = new ArrayList<>();
        List<String> names;
        try (Stream<Path> walk = Files.walk(root)) {
            names = walk.map(p -> root.relativize(p).toString().replace(java.io.File.separatorChar, '/'))
                    .filter(n -> n.endsWith(".class") && !n.contains("-")).sorted().toList();
        }
        for (String name : names) found.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, ModLoader.class.getClassLoader()));
        return found;
    }
}
