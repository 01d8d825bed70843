/*
 * Stand-in for Minecraft's player (net.minecraft.world.entity.player.Player), reduced to what the mod calls.
 * A player has a name, a game mode (which sets its abilities), an inventory, item cooldowns, a
 * hunger state and the skin layers it shows.
 */
package net.minecraft.world.entity.player;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private static final double BLOCK_INTERACTION_RANGE = 4.5;

    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final FoodData foodData = new FoodData();
    private final Set<PlayerModelPart> shownModelParts = EnumSet.allOf(PlayerModelPart.class);
    private GameType gameMode = GameType.SURVIVAL;
    private @Nullable Component overlayMessage;

    protected Player(Level level, String name) {
        super(EntityTypes.PLAYER, level);
        this.name = name;
    }

    /** A player hits with its fists and walks at its own pace. */
    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    /** Sets the game mode; creative players build instantly, creative and spectator ones take no harm. */
    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
        boolean creative = gameMode == GameType.CREATIVE;
        boolean spectator = gameMode == GameType.SPECTATOR;
        abilities.instabuild = creative;
        abilities.invulnerable = creative || spectator;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    /** Adds hunger exhaustion from effort; players that take no harm do not tire. */
    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable) {
            foodData.addExhaustion(exhaustion);
        }
    }

    /** How far the player reaches to use or break blocks. */
    public double blockInteractionRange() {
        return BLOCK_INTERACTION_RANGE;
    }

    public boolean isModelPartShown(PlayerModelPart part) {
        return shownModelParts.contains(part);
    }

    /** Shows a message above the hotbar; the stand-in keeps the last one. */
    public void sendOverlayMessage(Component message) {
        this.overlayMessage = message;
    }

    /** The last message shown above the hotbar, or null when none was. */
    public @Nullable Component getOverlayMessage() {
        return overlayMessage;
    }

    /**
     * The player strikes the target with the main hand: its attack damage plus the held item's, as
     * a player attack. A blow that lands wears the held item by one and is remembered.
     */
    public void attack(Entity target) {
        if (!(level() instanceof ServerLevel level) || !target.isAlive()) {
            return;
        }
        ItemStack weapon = getMainHandItem();
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) + weapon.getItem().getAttackDamage();
        if (target.hurtServer(level, damageSources().playerAttack(this), damage)) {
            weapon.hurtAndBreak(1, this, EquipmentSlot.MAINHAND);
            setLastHurtMob(target);
        }
    }

    /** Players that take no harm (creative, spectator) are invulnerable to all but what bypasses invulnerability. */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source)
                || abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /** A dead player lies where it fell, counting its death time, until it respawns. */
    @Override
    protected void tickDeath() {
        deathTime++;
    }

    /** Only a spectator passes through blocks; anything else that lifted collision does so again each tick. */
    @Override
    public void tick() {
        this.noPhysics = isSpectator();
        super.tick();
        cooldowns.tick();
    }
}
