// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity attacker;
    public DamageSource(Entity attacker) { this.attacker = attacker; }
    public Entity getEntity() { return attacker; }
}
