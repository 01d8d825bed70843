/*
 * Stand-in for Minecraft's damage-type keys (net.minecraft.world.damagesource.DamageTypes): the
 * vanilla damage types the mod and DamageSources use, and their message ids. bootstrap puts them
 * in a damage-type registry.
 */
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class DamageTypes {

    private static final Map<ResourceKey<DamageType>, String> MSG_IDS = new LinkedHashMap<>();

    public static final ResourceKey<DamageType> GENERIC = create("generic", "generic");
    public static final ResourceKey<DamageType> MAGIC = create("magic", "magic");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = create("indirect_magic", "indirectMagic");
    public static final ResourceKey<DamageType> MOB_ATTACK = create("mob_attack", "mob");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = create("player_attack", "player");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = create("mob_projectile", "mob");
    public static final ResourceKey<DamageType> ARROW = create("arrow", "arrow");
    public static final ResourceKey<DamageType> EXPLOSION = create("explosion", "explosion");
    public static final ResourceKey<DamageType> CACTUS = create("cactus", "cactus");
    public static final ResourceKey<DamageType> DROWN = create("drown", "drown");
    public static final ResourceKey<DamageType> DRY_OUT = create("dry_out", "dryout");
    public static final ResourceKey<DamageType> IN_FIRE = create("in_fire", "inFire");
    public static final ResourceKey<DamageType> ON_FIRE = create("on_fire", "onFire");
    public static final ResourceKey<DamageType> IN_WALL = create("in_wall", "inWall");
    public static final ResourceKey<DamageType> CRAMMING = create("cramming", "cramming");
    public static final ResourceKey<DamageType> MACE_SMASH = create("mace_smash", "mace_smash");
    public static final ResourceKey<DamageType> SPEAR = create("spear", "spear");

    private DamageTypes() {
    }

    /** Registers every type above that the registry does not hold yet. */
    public static void bootstrap(Registry<DamageType> registry) {
        MSG_IDS.forEach((key, msgId) -> {
            if (registry.get(key).isEmpty()) registry.register(key.identifier(), new DamageType(msgId));
        });
    }

    private static ResourceKey<DamageType> create(String name, String msgId) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
        MSG_IDS.put(key, msgId);
        return key;
    }
}
