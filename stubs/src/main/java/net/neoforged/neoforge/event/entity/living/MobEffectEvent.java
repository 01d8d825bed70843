/*
 * Stand-in for NeoForge's effect events (net.neoforged.neoforge.event.entity.living.MobEffectEvent), reduced to what the mod calls.
 */
package net.neoforged.neoforge.event.entity.living;

public abstract class MobEffectEvent extends LivingEvent {
    public static class Applicable extends MobEffectEvent {
        public enum Result {
            APPLY, DEFAULT, DO_NOT_APPLY
        }
    }
}
