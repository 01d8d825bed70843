/*
 * Stand-in for Minecraft's damage-type keys (net.minecraft.world.damagesource.DamageTypes): the
 * vanilla damage types the mod and the stand-in name. The types themselves are data: bootstrap
 * (run once, as the game starts) fills the damage-type registry from every
 * data/<ns>/damage_type/<path>.json on the classpath.
 */
package net.minecraft.world.damagesource;

import com.google.gson.JsonObject;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import standin.DataFiles;

public final class DamageTypes {

    public static final ResourceKey<DamageType> GENERIC = create("generic");
    public static final ResourceKey<DamageType> MAGIC = create("magic");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = create("indirect_magic");
    public static final ResourceKey<DamageType> MOB_ATTACK = create("mob_attack");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = create("player_attack");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = create("mob_projectile");
    public static final ResourceKey<DamageType> ARROW = create("arrow");
    public static final ResourceKey<DamageType> EXPLOSION = create("explosion");
    public static final ResourceKey<DamageType> CACTUS = create("cactus");
    public static final ResourceKey<DamageType> DROWN = create("drown");
    public static final ResourceKey<DamageType> DRY_OUT = create("dry_out");
    public static final ResourceKey<DamageType> IN_FIRE = create("in_fire");
    public static final ResourceKey<DamageType> ON_FIRE = create("on_fire");
    public static final ResourceKey<DamageType> LAVA = create("lava");
    public static final ResourceKey<DamageType> IN_WALL = create("in_wall");
    public static final ResourceKey<DamageType> CRAMMING = create("cramming");
    public static final ResourceKey<DamageType> FALL = create("fall");
    public static final ResourceKey<DamageType> FREEZE = create("freeze");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = create("out_of_world");
    public static final ResourceKey<DamageType> MACE_SMASH = create("mace_smash");
    public static final ResourceKey<DamageType> SPEAR = create("spear");

    private DamageTypes() {
    }

    /** Registers every damage type file on the classpath. */
    public static void bootstrap(Registry<DamageType> registry) {
        DataFiles.list("damage_type").forEach((id, file) -> {
            JsonObject json = DataFiles.read(file).getAsJsonObject();
            // Only each file's message_id is kept. Minecraft's damage type also carries the
            // scaling, exhaustion and effects fields from the same file, and this stub drops them.
            registry.register(id, new DamageType(json.get("message_id").getAsString()));
        });
    }

    private static ResourceKey<DamageType> create(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
    }
}
