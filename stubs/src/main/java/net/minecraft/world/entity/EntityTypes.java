/*
 * Stand-in for Minecraft's entity types (net.minecraft.world.entity.EntityTypes): the vanilla
 * types the mod and the stand-in use, each a real EntityType with its minecraft: id; a living
 * type's attribute set is its class's createAttributes.
 */
package net.minecraft.world.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.fish.Cod;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.spider.CaveSpider;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

/**
 * Builds each vanilla entity type once, when the class loads, and hands each living type's
 * attribute set to EntityAttributeCreationEvent's put. Minecraft instead keeps vanilla attribute
 * sets in its own defaults table and leaves that event to modded types.
 */
public final class EntityTypes {

    public static final EntityType<Husk> HUSK = register("husk",
            EntityType.Builder.of(Husk::new, MobCategory.MONSTER).sized(0.6F, 1.95F), Zombie.createAttributes());
    public static final EntityType<Zombie> ZOMBIE = register("zombie",
            EntityType.Builder.of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F), Zombie.createAttributes());
    public static final EntityType<CaveSpider> CAVE_SPIDER = register("cave_spider",
            EntityType.Builder.of(CaveSpider::new, MobCategory.MONSTER).sized(0.7F, 0.5F), CaveSpider.createAttributes());
    public static final EntityType<Rabbit> RABBIT = register("rabbit",
            EntityType.Builder.of(Rabbit::new, MobCategory.CREATURE).sized(0.4F, 0.5F), Rabbit.createAttributes());
    public static final EntityType<Cod> COD = register("cod",
            EntityType.Builder.of(Cod::new, MobCategory.WATER_AMBIENT).sized(0.5F, 0.3F), Cod.createAttributes());
    public static final EntityType<Arrow> ARROW = register("arrow",
            EntityType.Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<ThrownEnderpearl> ENDER_PEARL = register("ender_pearl",
            EntityType.Builder.<ThrownEnderpearl>of(ThrownEnderpearl::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<EndCrystal> END_CRYSTAL = register("end_crystal",
            EntityType.Builder.<EndCrystal>of(EndCrystal::new, MobCategory.MISC).sized(2.0F, 2.0F));
    public static final EntityType<ItemEntity> ITEM = register("item",
            EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD = register("area_effect_cloud",
            EntityType.Builder.<AreaEffectCloud>of(AreaEffectCloud::new, MobCategory.MISC).sized(6.0F, 0.5F));
    /** Players are made by the server, never through their type, so its factory refuses. */
    public static final EntityType<Player> PLAYER = register("player",
            EntityType.Builder.<Player>of((type, level) -> {
                // Asking this type for a new entity throws in this stub. Minecraft builds the
                // player type with a factory that returns null instead.
                throw new UnsupportedOperationException("players are not created from their entity type");
            }, MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F).noSave().noSummon(), Player.createAttributes());

    private EntityTypes() {
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        return builder.build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name)));
    }

    /** A living type, whose class's attribute set goes into the game's one table as the mods' sets do. */
    private static <T extends LivingEntity> EntityType<T> register(String name, EntityType.Builder<T> builder,
            AttributeSupplier.Builder attributes) {
        EntityType<T> type = register(name, builder);
        new EntityAttributeCreationEvent().put(type, attributes.build());
        return type;
    }
}
