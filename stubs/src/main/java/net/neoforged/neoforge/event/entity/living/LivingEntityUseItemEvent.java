/*
 * Stand-in for NeoForge's item-use events (net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event.entity.living;

public abstract class LivingEntityUseItemEvent extends LivingEvent {
    public static class Finish extends LivingEntityUseItemEvent {
    }
}
