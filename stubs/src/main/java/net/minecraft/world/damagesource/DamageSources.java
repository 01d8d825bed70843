/*
 * Stand-in for Minecraft's damage-source factory (net.minecraft.world.damagesource.DamageSources):
 * makes the vanilla damage sources from the damage types in a registry access (which the game's
 * bootstrap filled from the damage type files on the classpath).
 */
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import org.jspecify.annotations.Nullable;

public class DamageSources {

    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registries) {
        this.damageTypes = registries.lookupOrThrow(Registries.DAMAGE_TYPE);
    }

    /**
     * A new source is built on every call here, so even sources with no entity, such as generic,
     * magic and fall, are fresh objects each time. Minecraft's DamageSources builds those once in
     * its constructor and returns the same instance on every call.
     */
    private DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity cause) {
        return new DamageSource(damageTypes.getOrThrow(key), direct, cause);
    }

    public DamageSource generic() {
        return source(DamageTypes.GENERIC, null, null);
    }

    public DamageSource magic() {
        return source(DamageTypes.MAGIC, null, null);
    }

    public DamageSource indirectMagic(Entity direct, @Nullable Entity cause) {
        return source(DamageTypes.INDIRECT_MAGIC, direct, cause);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob, mob);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player, player);
    }

    public DamageSource mobProjectile(Entity projectile, @Nullable LivingEntity owner) {
        return source(DamageTypes.MOB_PROJECTILE, projectile, owner);
    }

    public DamageSource arrow(AbstractArrow arrow, @Nullable Entity owner) {
        return source(DamageTypes.ARROW, arrow, owner);
    }

    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity cause) {
        return source(DamageTypes.EXPLOSION, direct, cause);
    }

    public DamageSource cactus() {
        return source(DamageTypes.CACTUS, null, null);
    }

    public DamageSource dryOut() {
        return source(DamageTypes.DRY_OUT, null, null);
    }

    public DamageSource inFire() {
        return source(DamageTypes.IN_FIRE, null, null);
    }

    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE, null, null);
    }

    public DamageSource inWall() {
        return source(DamageTypes.IN_WALL, null, null);
    }

    public DamageSource lava() {
        return source(DamageTypes.LAVA, null, null);
    }

    public DamageSource fall() {
        return source(DamageTypes.FALL, null, null);
    }

    public DamageSource freeze() {
        return source(DamageTypes.FREEZE, null, null);
    }

    public DamageSource fellOutOfWorld() {
        return source(DamageTypes.FELL_OUT_OF_WORLD, null, null);
    }

    public DamageSource drown() {
        return source(DamageTypes.DROWN, null, null);
    }
}
