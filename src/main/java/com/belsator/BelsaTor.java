/*
 * Registers the mod's scanner block, its block item, the image wand item and the canvas entity
 * type through deferred registers. When the mod is constructed it attaches them to the mod event
 * bus along with the creative-tab listener, network registration and server event handlers. The
 * two static helpers store the wand's selected image id as a string in the item stack's custom
 * data, which the wand reads to choose between placing and opening the library.
 */
package com.belsator;

import com.belsator.entity.CanvasEntity;
import com.belsator.network.Network;
import com.belsator.network.ServerController;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Mod entrypoint and shared registry/item context. */
@Mod(BelsaTor.MOD_ID)
public final class BelsaTor {
    public static final String MOD_ID = "belsator";
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, MOD_ID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, MOD_ID);
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);

    public static final DeferredHolder<Block, Block> SCANNER = BLOCKS.register("image_scanner", () -> new ImageScannerBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(3F)));
    /**
     * The block is looked up inside the supplier, so it resolves only when items are registered,
     * which happens after blocks.
     */
    public static final DeferredHolder<Item, Item> SCANNER_ITEM = ITEMS.register("image_scanner", () -> new BlockItem(SCANNER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, Item> WAND = ITEMS.register("image_wand", () -> new ImageWandItem(new Item.Properties().durability(10)));
    /**
     * Canvases get a fixed 2 by 2 hitbox whatever their drawn size, and their position is sent to
     * clients every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CanvasEntity>> CANVAS = ENTITIES.register("canvas", () -> EntityType.Builder.of(CanvasEntity::new, MobCategory.MISC).sized(2F, 2F).clientTrackingRange(64).updateInterval(1).build(MOD_ID + ":canvas"));

    public BelsaTor(IEventBus bus) {
        // Each deferred register must be attached to the bus here, or its entries are never
        // created.
        BLOCKS.register(bus); ITEMS.register(bus); ENTITIES.register(bus);
        bus.addListener(this::creativeTab); bus.addListener(Network::register);
        ServerController.registerEvents();
    }

    private void creativeTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) { event.accept(SCANNER_ITEM.get()); event.accept(WAND.get()); }
    }
    /**
     * Returns an empty string when the stack has no custom data or no stored id, which callers
     * treat as nothing selected.
     */
    public static String getSelected(ItemStack stack) { return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString("BelsaTorImage"); }
    public static void setSelected(ItemStack stack, String id) { CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString("BelsaTorImage", id)); }
}
