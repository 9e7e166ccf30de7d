// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;
    public BlockItem(Block block, Properties properties) { super(properties); this.block = block; }

    /** Places the block against the clicked face, in air (on each side that runs it). */
    @Override public InteractionResult useOn(UseOnContext context) {
        BlockPos target = context.getClickedPos().relative(context.getClickedFace());
        if (!context.getLevel().getBlockState(target).isAir() || !context.getLevel().setBlock(target, block.defaultBlockState(), 3)) return InteractionResult.FAIL;
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }
}
