// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.neoforged.neoforge.registries;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

/** Posted once per registry; what is registered lands in REGISTRIES, which the host looks names up in. */
public class RegisterEvent extends Event {
    public static final Map<ResourceKey<?>, Map<ResourceLocation, Object>> REGISTRIES = new HashMap<>();
    private final ResourceKey<? extends Registry<?>> key;

    public RegisterEvent(ResourceKey<? extends Registry<?>> key) { this.key = key; }
    public ResourceKey<? extends Registry<?>> getRegistryKey() { return key; }

    public <T> void register(ResourceKey<? extends Registry<T>> registry, ResourceLocation name, Supplier<T> value) {
        REGISTRIES.computeIfAbsent(registry, k -> new LinkedHashMap<>()).put(name, value.get());
    }

    /** The registered object of that registry with that name, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T lookup(ResourceKey<? extends Registry<T>> registry, ResourceLocation name) {
        return (T) REGISTRIES.getOrDefault(registry, Map.of()).get(name);
    }

    /** The name an object was registered under, or null. */
    public static ResourceLocation nameOf(ResourceKey<?> registry, Object value) {
        for (Map.Entry<ResourceLocation, Object> e : REGISTRIES.getOrDefault(registry, Map.of()).entrySet()) if (e.getValue() == value) return e.getKey();
        return null;
    }
}
