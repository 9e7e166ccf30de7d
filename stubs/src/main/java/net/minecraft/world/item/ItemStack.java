// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.registries.RegisterEvent;

/** An item, a count, damage and data components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);
    private final Item item;
    private int count, damage;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) { this.item = item; count = item == null ? 0 : 1; }

    /**
     * An empty stack gives null here; the game returns the air item.
     */
    public Item getItem() { return isEmpty() ? null : item; }
    public boolean isEmpty() { return item == null || count <= 0; }
    public boolean is(Item other) { return !isEmpty() && item == other; }
    public int getDamageValue() { return damage; }
    public int getMaxDamage() { return item == null ? 0 : item.getMaxDamage(); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<T> type, T fallback) { T value = get(type); return value == null ? fallback : value; }
    public <T> void set(DataComponentType<T> type, T value) { if (!isEmpty()) components.put(type, value); }

    /** Adds damage on a damageable item; at its maximum the stack breaks and is used up. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // This stub skips the game's checks for creative players, unbreakable items and
        // enchantments, and it also runs on the client, where the game does nothing.
        if (isEmpty() || getMaxDamage() <= 0) return;
        damage += amount;
        if (damage >= getMaxDamage()) { count--; damage = 0; }
    }

    public ItemStack copy() {
        ItemStack copy = new ItemStack(item);
        copy.count = count;
        copy.damage = damage;
        copy.components.putAll(components);
        return copy;
    }

    /**
     * An empty stack gives an empty tag here; the game's save needs registry access and throws on
     * an empty stack.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (isEmpty()) return tag;
        tag.putString("id", RegisterEvent.nameOf(Registries.ITEM, item).toString());
        tag.putInt("count", count);
        tag.putInt("damage", damage);
        CustomData data = get(DataComponents.CUSTOM_DATA);
        if (data != null) tag.put("custom_data", data.copyTag());
        return tag;
    }

    public static ItemStack parse(CompoundTag tag) {
        Item item = tag.contains("id") ? RegisterEvent.lookup(Registries.ITEM, ResourceLocation.parse(tag.getString("id"))) : null;
        if (item == null) return EMPTY;
        ItemStack stack = new ItemStack(item);
        stack.count = tag.getInt("count");
        stack.damage = tag.getInt("damage");
        if (tag.contains("custom_data")) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag.getCompound("custom_data")));
        return stack;
    }

    @Override public String toString() {
        if (isEmpty()) return "empty";
        CustomData data = get(DataComponents.CUSTOM_DATA);
        return count + " " + item + (getMaxDamage() > 0 ? " (durability " + (getMaxDamage() - damage) + "/" + getMaxDamage() + ")" : "") + (data == null ? "" : " " + data);
    }
}
