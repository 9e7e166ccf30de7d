// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.RegisterEvent;

public class Item {
    private final int maxDamage;
    public Item(Properties properties) { maxDamage = properties.maxDamage; }
    public int getMaxDamage() { return maxDamage; }

    /** Right click in the air; items without a use pass. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return InteractionResultHolder.pass(player.getItemInHand(hand)); }
    /** Right click on a block; items without a use pass. */
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    /** Enchantability; 0 means the item cannot be enchanted. */
    public int getEnchantmentValue(ItemStack stack) { return 0; }

    @Override public String toString() {
        Object name = RegisterEvent.nameOf(Registries.ITEM, this);
        return name == null ? super.toString() : name.toString();
    }

    public static class Properties {
        private int maxDamage;
        /** A damageable item also stacks to one. */
        public Properties durability(int value) { maxDamage = value; return this; }
    }
}
