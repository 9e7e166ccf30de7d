// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    private static final ResourceLocation REGISTRY = ResourceLocation.withDefaultNamespace("creative_mode_tab");
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = new ResourceKey<>(REGISTRY, ResourceLocation.withDefaultNamespace("functional_blocks"));
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = new ResourceKey<>(REGISTRY, ResourceLocation.withDefaultNamespace("tools_and_utilities"));
    /**
     * Only two tabs exist here; the game has many more.
     */
    public static final List<ResourceKey<CreativeModeTab>> ALL = List.of(FUNCTIONAL_BLOCKS, TOOLS_AND_UTILITIES);
    private CreativeModeTabs() {}
}
