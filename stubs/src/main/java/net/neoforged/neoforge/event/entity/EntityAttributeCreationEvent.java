/*
 * Stand-in for NeoForge's attribute creation event
 * (net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent): posted on the mod bus so
 * mods give each of their living entity types its attribute set. The sets go into one map for the
 * game (the stand-in has one game per process), which living entities read when they are made.
 */
package net.neoforged.neoforge.event.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

public class EntityAttributeCreationEvent extends Event {

    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new LinkedHashMap<>();

    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        if (SUPPLIERS.containsKey(type)) throw new IllegalStateException("Duplicate attributes for " + type);
        SUPPLIERS.put(type, supplier);
    }

    /** The attribute set given for the type, or null when none was. */
    public static @Nullable AttributeSupplier getSupplier(EntityType<?> type) {
        return SUPPLIERS.get(type);
    }

    /** Every attribute set given so far, in the order they were put. */
    public static Map<EntityType<?>, AttributeSupplier> getSuppliers() {
        return Collections.unmodifiableMap(SUPPLIERS);
    }
}
