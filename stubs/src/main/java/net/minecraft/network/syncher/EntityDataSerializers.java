/*
 * Stand-in for Minecraft's synced-data serializers (net.minecraft.network.syncher.EntityDataSerializers):
 * the kinds of synced values the mod uses.
 */
package net.minecraft.network.syncher;

import java.util.Optional;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * A serializer here holds only a name and no encoding, unlike Minecraft's, which write and read
 * values for the network.
 */
public final class EntityDataSerializers {

    public static final EntityDataSerializer<Integer> INT = new Named<>("int");
    public static final EntityDataSerializer<Float> FLOAT = new Named<>("float");
    public static final EntityDataSerializer<Boolean> BOOLEAN = new Named<>("boolean");
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = new Named<>("item_stack");
    public static final EntityDataSerializer<ParticleOptions> PARTICLE = new Named<>("particle");
    public static final EntityDataSerializer<Optional<EntityReference<LivingEntity>>> OPTIONAL_LIVING_ENTITY_REFERENCE =
            new Named<>("optional_living_entity_reference");

    private EntityDataSerializers() {
    }

    private record Named<T>(String name) implements EntityDataSerializer<T> {
    }
}
