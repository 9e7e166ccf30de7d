package com.belsator;

import com.belsator.network.ServerController;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Right-click with an empty hand opens the scanner screen for this block. */
public final class ImageScannerBlock extends Block {
    public ImageScannerBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server-side player opens the scanner; the client just reports success so the
        // hand swings.
        if (player instanceof ServerPlayer sp) ServerController.openScanner(sp, pos);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
