/*
 * Wand item that acts only on the server, either opening the image library or asking the server
 * controller to place the stack's selected image on the clicked surface; the client side just
 * reports success so the hand swings.
 */
package com.belsator;

import com.belsator.network.ServerController;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Selects an image. Right-click air opens the library; right-click a surface places the selected image, or opens the
 * library while sneaking or when nothing is selected.
 */
public final class ImageWandItem extends Item {
    public ImageWandItem(Properties properties) {
        super(properties);
    }

    /**
     * The smallest positive enchantability, which lets the wand take enchantments at all.
     */
    @Override public int getEnchantmentValue(ItemStack stack) { return 1; }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) ServerController.openLibrary(sp);
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getPlayer() instanceof ServerPlayer player) {
            // Placement needs a non-empty selection and no sneaking; every other case, including
            // an empty id, opens the library.
            if (!player.isShiftKeyDown() && !BelsaTor.getSelected(context.getItemInHand()).isEmpty()) ServerController.place(player, context);
            else ServerController.openLibrary(player);
        }
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }
}
