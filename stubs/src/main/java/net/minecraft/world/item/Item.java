/*
 * Stand-in for Minecraft's item (net.minecraft.world.item.Item): a kind of item, known by its id,
 * with what its Properties gave it that the stand-in uses (durability, attack damage, spawn egg
 * type, components) and the use hooks the game calls: use/useOn, then onUseTick each tick while used, then releaseUsing or
 * finishUsingItem.
 */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Item implements ItemLike {

    /** Food takes this many ticks to eat; a held shield or drawn bow lasts until let go. */
    private static final int EAT_TICKS = 32;
    private static final int HELD_TICKS = 72000;

    private final @Nullable ResourceKey<Item> id;
    private final int maxDamage;
    private final float attackDamage;
    private final @Nullable EntityType<?> spawnEggType;
    private final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.id = properties.id;
        this.maxDamage = properties.maxDamage;
        this.attackDamage = properties.attackDamage;
        this.spawnEggType = properties.spawnEggType;
        this.components = Map.copyOf(properties.components);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public @Nullable ResourceKey<Item> getId() {
        return id;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    /** What the item adds to its holder's attack damage (a sword's damage). */
    public float getAttackDamage() {
        return attackDamage;
    }

    public @Nullable EntityType<?> getSpawnEggType() {
        return spawnEggType;
    }

    /** The component values every stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() {
        return components;
    }

    /** An item with a use time (food, shields) starts being used; others let the use pass on. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (getUseDuration(stack, player) <= 0) return InteractionResult.PASS;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Called each tick while the item is used, with the ticks of use left. */
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
    }

    /** Called when the use is let go before it ran out; true when that did something. */
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        return false;
    }

    /** Called when the use time ran out: food is eaten (one off the stack, fed to a player). */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null) {
            if (entity instanceof Player player) {
                player.getFoodData().eat(food.nutrition(), food.saturation());
            }
            if (!(entity instanceof Player player && player.getAbilities().instabuild)) {
                stack.shrink(1);
            }
        }
        return stack;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        if (stack.has(DataComponents.FOOD)) return EAT_TICKS;
        if (stack.has(DataComponents.BLOCKS_ATTACKS)) return HELD_TICKS;
        return 0;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        if (stack.has(DataComponents.FOOD)) return ItemUseAnimation.EAT;
        if (stack.has(DataComponents.BLOCKS_ATTACKS)) return ItemUseAnimation.BLOCK;
        return ItemUseAnimation.NONE;
    }

    /** The block the player looks at, within reach. */
    protected static BlockHitResult getPlayerPOVHitResult(Level level, Player player, ClipContext.Fluid fluid) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0f).scale(player.blockInteractionRange()));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluid, player));
    }

    @Override
    public String toString() {
        return id == null ? "Item{?}" : id.identifier().toString();
    }

    /** What an item is like; each setter keeps its value and returns the same Properties. */
    public static class Properties {

        private @Nullable ResourceKey<Item> id;
        private int maxDamage;
        private @Nullable EntityType<?> spawnEggType;
        private float attackDamage;
        private final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        /** The stand-in keeps no stack limit: nothing in it merges stacks. */
        public Properties stacksTo(int size) {
            return this;
        }

        public Properties durability(int damage) {
            this.maxDamage = damage;
            return this;
        }

        /** Rarity only colours names on screen, which the stand-in has not. */
        public Properties rarity(Rarity rarity) {
            return this;
        }

        /** The stand-in's item entities never burn, so nothing reads this. */
        public Properties fireResistant() {
            return this;
        }

        /** The stand-in has no anvil, so nothing repairs an item. */
        public Properties repairable(Item item) {
            return this;
        }

        public Properties spawnEgg(EntityType<?> type) {
            this.spawnEggType = type;
            return this;
        }

        /**
         * A sword of the material: its durability, and damage on top of the material's bonus (the
         * stand-in has no attack cooldown, so the speed goes unused).
         */
        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            durability(material.durability());
            this.attackDamage = attackDamage + material.attackDamageBonus();
            return this;
        }

        /** An axe of the material: its durability and damage, kept as a sword's are. */
        public Properties axe(ToolMaterial material, float attackDamage, float attackSpeed) {
            return sword(material, attackDamage, attackSpeed);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties food(FoodProperties food) {
            return component(DataComponents.FOOD, food);
        }
    }
}
