// Stand-in for the host (Minecraft 1.21.1 / NeoForge): only what the mod uses, written from its callers.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    /** Posted before a use or an attack; cancelling it stops that action. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final boolean attack;
        private final InteractionHand hand;
        private boolean swing = true;

        public InteractionKeyMappingTriggered(boolean attack, InteractionHand hand) { this.attack = attack; this.hand = hand; }
        public boolean isAttack() { return attack; }
        public boolean isUseItem() { return !attack; }
        public InteractionHand getHand() { return hand; }
        public void setSwingHand(boolean value) { swing = value; }
        public boolean shouldSwingHand() { return swing; }
    }
}
