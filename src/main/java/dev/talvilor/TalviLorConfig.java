/*
 * Defines the mod's config spec: two global multipliers, a health and damage section per boss, and
 * an items section of numbers for each relic's special ability. The static initializer builds
 * every entry in file order through one shared builder and produces SPEC last. The values are read
 * lazily: Boss.health() and Boss.damage() fold in the global multipliers, and the item suppliers
 * fall back to their defaults while the config is unloaded. Two game-bus listeners use bossOf to
 * trace a joining entity or a damage source back to a boss. They then resize its maximum health or
 * scale the damage it deals.
 */
package dev.talvilor;

import dev.talvilor.bellwether.BellwetherEntity;
import dev.talvilor.condor.CondorEntity;
import dev.talvilor.dunesovereign.DuneSovereignEntity;
import dev.talvilor.frostlord.FrostLordEntity;
import dev.talvilor.hollowtwin.HollowTwinEntity;
import dev.talvilor.kraken.KrakenEntity;
import dev.talvilor.palehunger.PaleHungerEntity;
import dev.talvilor.sporewarden.SporeWardenEntity;
import dev.talvilor.stiltmother.StiltmotherEntity;
import dev.talvilor.undermaw.Undermaw;
import dev.talvilor.undermaw.UndermawEntity;

import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

/**
 * Balancing knobs for every boss in the mod.
 *
 * <p>Two multipliers scale all bosses at once (they stack on top of the per-boss values),
 * then each boss has its own maximum health and its own <em>damage multiplier</em>. The per-boss
 * health is applied on join, with the wounds kept proportional; the damage multiplier scales
 * everything that creature deals (bites, slams, projectiles, hazards) via
 * {@link LivingIncomingDamageEvent}.</p>
 *
 * <h3>Items</h3>
 * <p>Every relic/weapon additionally has the numbers of its <em>special</em> (its accent ability) as
 * config values, under {@code items.<item>.*}, with sane ranges. Some items also get a
 * <em>durability</em> value.</p>
 *
 * <p>Every value is read defensively: before the config is loaded, reading it throws
 * {@code IllegalStateException}, which is caught and answered with the built-in default.</p>
 */
public final class TalviLorConfig {

    /** The bosses, in the order they appear in the config file. */
    public enum Boss {
        /**
         * Declaration order is the order of the per-boss sections in the file, because the static
         * initializer iterates values(). Renaming a key moves the section, so values saved under
         * the old name are no longer read.
         */
        BELLWETHER("bellwether", 400),
        STILTMOTHER("stiltmother", 450),
        HOLLOW_TWIN("hollow_twin", 260),
        CARRION_CONDOR("carrion_condor", 400),
        FATHOM_KRAKEN("fathom_kraken", 520),
        FROST_LORD("frost_lord", 640),
        UNDERMAW("undermaw", 900),
        PALE_HUNGER("pale_hunger", 600),
        SPORE_WARDEN("spore_warden", 660),
        DUNE_SOVEREIGN("dune_sovereign", 650);

        /** Section name in the config file. */
        public final String key;
        /** Built-in default maximum health, in half-hearts (20 = ten hearts). */
        public final double defaultHealth;

        /**
         * Set by TalviLorConfig's static initializer to the entries it defines inside this
         * boss's section; health() and damage() read them through clamp.
         */
        ModConfigSpec.DoubleValue health;
        ModConfigSpec.DoubleValue damage;

        Boss(String key, double defaultHealth) {
            this.key = key;
            this.defaultHealth = defaultHealth;
        }

        /** Effective maximum health, including the global multiplier. */
        public double health() {
            // Per-boss value times the global multiplier. For example, Stiltmother at its default
            // 450 with a global multiplier of 2.0 gives 900 half-hearts. Each factor falls back on
            // its own while the config is unloaded.
            return clamp(health, defaultHealth) * clamp(GLOBAL_HEALTH, 1.0);
        }

        /** Effective damage multiplier (per-boss, times the global one). */
        public double damage() {
            // The per-boss range starts at 0.0, so a boss can be set to deal no damage. For
            // example, a per-boss 0.5 with a global 2.0 gives 1.0, which onDamage treats as
            // unchanged.
            return clamp(damage, 1.0) * clamp(GLOBAL_DAMAGE, 1.0);
        }
    }

    /**
     * Complete spec, assigned at the end of the static block, after every section and item entry
     * has been defined on the builder.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Shared builder whose push/pop calls track the current section path. It is declared before
     * the static block, so it is already created when the block runs.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    /**
     * Global health multiplier, ranged 0.01 to 100, so boss health can never be scaled down to
     * zero by the global value.
     */
    private static final ModConfigSpec.DoubleValue GLOBAL_HEALTH;
    private static final ModConfigSpec.DoubleValue GLOBAL_DAMAGE;

    // --- per-item specials + durability -------------------------------------------------

    /** Heart-Bell: toll damage, undead damage, ring radius, cooldown. */
    public static final DoubleSupplier BELL_DAMAGE, BELL_UNDEAD_DAMAGE, BELL_RADIUS;
    /**
     * Each supplier reads the current config value on every call, or its default while the config
     * is not loaded, so callers must not cache the result if they want later value changes.
     */
    public static final IntSupplier BELL_COOLDOWN;
    /** Spinneret: silk range, cooldown after hit / miss. */
    public static final DoubleSupplier SPINNERET_RANGE;
    public static final IntSupplier SPINNERET_COOLDOWN, SPINNERET_MISS_COOLDOWN;
    /** Mirror: twin health / armour / attack / lifetime, the shatter damage and the cooldown. */
    public static final DoubleSupplier ECHO_HEALTH, ECHO_ARMOR, ECHO_DAMAGE;
    public static final IntSupplier ECHO_LIFETIME;
    public static final DoubleSupplier ECHO_SHATTER_DAMAGE;
    public static final IntSupplier MIRROR_COOLDOWN;
    /** Pinion: longest flight phase (ticks) and rest. */
    public static final IntSupplier PINION_FLIGHT, PINION_REST;
    /** Siphon: jet range, monster damage, water-hater damage, durability. */
    public static final DoubleSupplier SIPHON_RANGE, SIPHON_MONSTER_DAMAGE, SIPHON_WATER_HATER_DAMAGE;
    public static final IntSupplier SIPHON_DURABILITY;
    /** Heart of Winter: line spike damage and cooldowns. */
    public static final DoubleSupplier WINTER_SPIKE_DAMAGE;
    public static final IntSupplier WINTER_LINE_COOLDOWN, WINTER_GRASP_COOLDOWN;
    /** Auger: grind damage, burst damage, max dive, cooldown, durability. */
    public static final DoubleSupplier AUGER_GRIND_DAMAGE, AUGER_BURST_DAMAGE;
    public static final IntSupplier AUGER_MAX_DIVE, AUGER_COOLDOWN, AUGER_DURABILITY;
    /** Pale Antler: stalk length/cooldown, ambush multiplier/bonus, howl radius/cooldown. */
    public static final IntSupplier ANTLER_STALK_TICKS, ANTLER_STALK_COOLDOWN;
    public static final DoubleSupplier ANTLER_AMBUSH_MULTIPLIER, ANTLER_AMBUSH_BONUS;
    public static final DoubleSupplier ANTLER_HOWL_RADIUS;
    public static final IntSupplier ANTLER_HOWL_COOLDOWN;
    /** Crozier: spore volley damage/cooldown, root surge damage/radius/cooldown/regen, durability. */
    public static final DoubleSupplier CROZIER_ORB_DAMAGE, CROZIER_ROOT_DAMAGE, CROZIER_ROOT_RADIUS;
    public static final IntSupplier CROZIER_ORB_COOLDOWN, CROZIER_ROOT_COOLDOWN, CROZIER_REGEN_TICKS, CROZIER_DURABILITY;
    /** Scepter: volley damage/cooldown, rain damage/radius/cooldown, durability. */
    public static final DoubleSupplier SCEPTER_SHARD_DAMAGE, SCEPTER_RAIN_DAMAGE, SCEPTER_RAIN_RADIUS;
    public static final IntSupplier SCEPTER_SHARD_COOLDOWN, SCEPTER_RAIN_COOLDOWN, SCEPTER_DURABILITY;

    static {
        // Every push here has a matching pop, so the per-boss sections that follow sit at the root
        // of the file rather than inside "global".
        B.comment("Multipliers on top of the per-boss values below. 1.0 = unchanged.").push("global");
        GLOBAL_HEALTH = B.comment("Multiplies the health of every boss.")
                .defineInRange("healthMultiplier", 1.0, 0.01, 100.0);
        GLOBAL_DAMAGE = B.comment("Multiplies the damage of every boss.")
                .defineInRange("damageMultiplier", 1.0, 0.0, 100.0);
        B.pop();

        // Each boss gets its own section named by its key, holding "health" and
        // "damageMultiplier". The per-boss multiplier has the same key as the global one but lives
        // under a different path.
        for (Boss boss : Boss.values()) {
            B.comment("Balancing for " + boss.key + ".").push(boss.key);
            // Health is limited to 1 to 100000 half-hearts; the default is cast to int only for
            // the comment text, so 450.0 shows as "450".
            boss.health = B.comment("Maximum health in half-hearts (20 = ten hearts). Default "
                            + (int) boss.defaultHealth + ".")
                    .defineInRange("health", boss.defaultHealth, 1.0, 100_000.0);
            boss.damage = B.comment("Damage multiplier for everything this boss does: bites, slams, "
                            + "projectiles, hazards. 1.0 = stock, 0.5 = half, 2.0 = double.")
                    .defineInRange("damageMultiplier", 1.0, 0.0, 100.0);
            B.pop();
        }

        // --- items (numbers of the special, + durability); all read defensively on use ---
        BELL_DAMAGE = d("heart_bell", "damage", 8.0, 0, 1000, "Damage of the Heart-Bell toll to creatures in its ring.");
        BELL_UNDEAD_DAMAGE = d("heart_bell", "undeadDamage", 14.0, 0, 1000, "Damage of the toll to undead.");
        BELL_RADIUS = d("heart_bell", "radius", 8.0, 1, 64, "Radius of the toll in blocks.");
        BELL_COOLDOWN = i("heart_bell", "cooldownTicks", 300, 0, 72000, "Cooldown in ticks (20 = one second).");

        SPINNERET_RANGE = d("weavers_spinneret", "range", 34.0, 4, 128, "How far the silk line reaches, in blocks.");
        SPINNERET_COOLDOWN = i("weavers_spinneret", "cooldownTicks", 30, 0, 72000, "Cooldown after a hit, in ticks.");
        SPINNERET_MISS_COOLDOWN = i("weavers_spinneret", "missCooldownTicks", 12, 0, 72000, "Cooldown after a miss, in ticks.");

        ECHO_HEALTH = d("hollow_mirror", "echoHealth", 60.0, 1, 10000, "Health of your mirror twin (half-hearts).");
        ECHO_ARMOR = d("hollow_mirror", "echoArmor", 14.0, 0, 30, "Armour of your mirror twin.");
        ECHO_DAMAGE = d("hollow_mirror", "echoDamage", 10.0, 0, 1000, "Damage of your mirror twin per strike.");
        ECHO_LIFETIME = i("hollow_mirror", "echoLifetimeTicks", 1200, 20, 72000, "How long the twin stays, in ticks.");
        ECHO_SHATTER_DAMAGE = d("hollow_mirror", "shatterDamage", 8.0, 0, 1000, "Damage of the shard burst when the twin shatters.");
        MIRROR_COOLDOWN = i("hollow_mirror", "cooldownTicks", 1200, 0, 72000, "Cooldown in ticks.");

        PINION_FLIGHT = i("condor_pinion", "flightTicks", 120, 20, 72000, "Longest glide, in ticks.");
        PINION_REST = i("condor_pinion", "restTicks", 200, 0, 72000, "Rest after a flight, in ticks.");

        SIPHON_RANGE = d("kraken_siphon", "jetRange", 14.0, 2, 64, "Range of the water jet on land, in blocks.");
        SIPHON_MONSTER_DAMAGE = d("kraken_siphon", "monsterDamage", 2.0, 0, 1000, "Jet damage to most hostile creatures.");
        SIPHON_WATER_HATER_DAMAGE = d("kraken_siphon", "waterHaterDamage", 5.0, 0, 1000, "Jet damage to creatures that hate water (Blaze, Enderman ...).");
        SIPHON_DURABILITY = i("kraken_siphon", "durability", 480, 1, 100000, "Durability (needs a game restart; shown on new items).");

        WINTER_SPIKE_DAMAGE = d("heart_of_winter", "spikeDamage", 10.0, 0, 1000, "Damage of each spike of the Rime Line.");
        WINTER_LINE_COOLDOWN = i("heart_of_winter", "lineCooldownTicks", 50, 0, 72000, "Cooldown of the Rime Line, in ticks.");
        WINTER_GRASP_COOLDOWN = i("heart_of_winter", "graspCooldownTicks", 300, 0, 72000, "Cooldown of Winter's Grasp, in ticks.");

        AUGER_GRIND_DAMAGE = d("wyrmfang_auger", "grindDamage", 5.0, 0, 1000, "Damage to creatures you bore through (every few ticks).");
        AUGER_BURST_DAMAGE = d("wyrmfang_auger", "burstDamage", 12.0, 0, 1000, "Damage of the burst when you break out of the ground.");
        AUGER_MAX_DIVE = i("wyrmfang_auger", "maxDiveTicks", 160, 20, 72000, "Longest dive, in ticks.");
        AUGER_COOLDOWN = i("wyrmfang_auger", "cooldownTicks", 120, 0, 72000, "Cooldown after a dive, in ticks.");
        AUGER_DURABILITY = i("wyrmfang_auger", "durability", 640, 1, 100000, "Durability (needs a game restart; shown on new items).");

        ANTLER_STALK_TICKS = i("pale_antler", "stalkTicks", 120, 20, 72000, "How long the Stalk fog lasts, in ticks.");
        ANTLER_STALK_COOLDOWN = i("pale_antler", "stalkCooldownTicks", 500, 0, 72000, "Cooldown of the Stalk, in ticks.");
        ANTLER_AMBUSH_MULTIPLIER = d("pale_antler", "ambushMultiplier", 2.0, 1, 20, "Damage multiplier of the ambush hit out of the fog.");
        ANTLER_AMBUSH_BONUS = d("pale_antler", "ambushBonus", 6.0, 0, 1000, "Flat damage added to the ambush hit.");
        ANTLER_HOWL_RADIUS = d("pale_antler", "howlRadius", 10.0, 2, 64, "Radius of the Famine Howl, in blocks.");
        ANTLER_HOWL_COOLDOWN = i("pale_antler", "howlCooldownTicks", 400, 0, 72000, "Cooldown of the Famine Howl, in ticks.");

        CROZIER_ORB_DAMAGE = d("mycelial_crozier", "orbDamage", 9.0, 0, 1000, "Impact damage of each bouncing Spore Orb.");
        CROZIER_ORB_COOLDOWN = i("mycelial_crozier", "orbCooldownTicks", 40, 0, 72000, "Cooldown of Spore Volley, in ticks.");
        CROZIER_ROOT_DAMAGE = d("mycelial_crozier", "rootDamage", 8.0, 0, 1000, "Damage dealt by erupting Root Surge cages.");
        CROZIER_ROOT_RADIUS = d("mycelial_crozier", "rootRadius", 8.0, 2, 64, "Radius of Root Surge, in blocks.");
        CROZIER_ROOT_COOLDOWN = i("mycelial_crozier", "rootCooldownTicks", 280, 0, 72000, "Cooldown of Root Surge, in ticks.");
        CROZIER_REGEN_TICKS = i("mycelial_crozier", "regenTicks", 80, 0, 72000, "Duration of Fungal Regeneration from Root Surge, in ticks.");
        CROZIER_DURABILITY = i("mycelial_crozier", "durability", 360, 1, 100000, "Durability (needs a game restart; shown on new items).");

        SCEPTER_SHARD_DAMAGE = d("sun_glass_scepter", "shardDamage", 7.5, 0, 1000, "Impact damage of each fired Glass Shard.");
        SCEPTER_SHARD_COOLDOWN = i("sun_glass_scepter", "shardCooldownTicks", 30, 0, 72000, "Cooldown of Glass Volley, in ticks.");
        SCEPTER_RAIN_DAMAGE = d("sun_glass_scepter", "rainDamage", 9.0, 0, 1000, "Damage of each falling Glass Rain shard.");
        SCEPTER_RAIN_RADIUS = d("sun_glass_scepter", "rainRadius", 4.5, 2, 64, "Radius of Glass Rain, in blocks.");
        SCEPTER_RAIN_COOLDOWN = i("sun_glass_scepter", "rainCooldownTicks", 240, 0, 72000, "Cooldown of Glass Rain, in ticks.");
        SCEPTER_DURABILITY = i("sun_glass_scepter", "durability", 400, 1, 100000, "Durability (needs a game restart; shown on new items).");

        // Built only after all d/i calls have run, so every item entry is part of the spec.
        SPEC = B.build();
    }

    /** Returns a double accessor for one item-special (range checked at definition time). */
    private static DoubleSupplier d(String item, String name, double def, double min, double max, String comment) {
        // Pushes "items" and then the item name, so the entry ends up at items.<item>.<name>; the
        // default is appended to the comment shown in the file.
        var v = B.push("items").push(item)
                .comment(comment + " Default " + def + ".")
                .defineInRange(name, def, min, max);
        // Pops both levels pushed above; without this the next definition would nest under the
        // previous item.
        B.pop(2);
        // The lambda keeps the value handle and its default, so each read goes through clamp and
        // yields def until the config has loaded.
        return () -> clamp(v, def);
    }

    /** Returns an int accessor. */
    private static IntSupplier i(String item, String name, int def, int min, int max, String comment) {
        var v = B.push("items").push(item)
                .comment(comment + " Default " + def + ".")
                .defineInRange(name, def, min, max);
        B.pop(2);
        // Same fallback as clamp, but for int entries, since clamp only takes DoubleValue.
        return () -> {
            try {
                return v.getAsInt();
            } catch (IllegalStateException notLoadedYet) {
                return def;
            }
        };
    }

    /**
     * Holds only static state and helpers; never instantiated.
     */
    private TalviLorConfig() {
    }

    /**
     * Reads a number config value defensively: before the config has been loaded, reading it
     * throws {@link IllegalStateException}, and the built-in default is returned instead.
     */
    private static double clamp(ModConfigSpec.DoubleValue value, double fallback) {
        // Despite the name, no range is applied here: range limits come from defineInRange, and
        // this method only swaps in the fallback when the read throws IllegalStateException.
        try {
            return value.getAsDouble();
        } catch (IllegalStateException notLoadedYet) {
            return fallback;
        }
    }

    /** Hooks the health and damage handling into the game event bus. */
    public static void register(IEventBus modBus) {
        // Both handlers are added to NeoForge.EVENT_BUS, the game event bus, where entity join and
        // incoming damage events are posted.
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, TalviLorConfig::onJoin);
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, TalviLorConfig::onDamage);
    }

    /**
     * Maps any entity or projectile belonging to a boss onto its {@link Boss}, or {@code null}.
     * Shared by the health and the damage handling; covers the multipart parts of the bigger
     * bodies as well as the projectiles they shoot.
     */
    public static @Nullable Boss bossOf(@Nullable Entity entity) {
        // First unwraps a multipart piece to its parent body, so a hit piece counts as the whole
        // boss.
        if (entity instanceof PartEntity<?> part) {
            entity = part.getParent();
        }
        // A projectile stands for its owner. One without an owner stays itself and, unless it is a
        // boss type, ends in null. A null entity fails every instanceof check and also returns
        // null.
        if (entity instanceof Projectile projectile && projectile.getOwner() != null) {
            entity = projectile.getOwner(); // a projectile acts as its owner
        }
        // Unwraps a second time, because the owner found through the projectile may itself be a
        // part.
        if (entity instanceof PartEntity<?> part) {
            entity = part.getParent(); // the owner can be a part itself
        }

        // Checks are tried in order and the first matching type wins; anything else, players
        // included, maps to null.
        if (entity instanceof BellwetherEntity) return Boss.BELLWETHER;
        if (entity instanceof StiltmotherEntity) return Boss.STILTMOTHER;
        if (entity instanceof HollowTwinEntity) return Boss.HOLLOW_TWIN;
        if (entity instanceof CondorEntity) return Boss.CARRION_CONDOR;
        if (entity instanceof KrakenEntity) return Boss.FATHOM_KRAKEN;
        if (entity instanceof FrostLordEntity) return Boss.FROST_LORD;
        if (entity instanceof UndermawEntity) return Boss.UNDERMAW;
        if (entity instanceof PaleHungerEntity) return Boss.PALE_HUNGER;
        if (entity instanceof SporeWardenEntity) return Boss.SPORE_WARDEN;
        if (entity instanceof DuneSovereignEntity) return Boss.DUNE_SOVEREIGN;
        return null;
    }

    /** Applies the configured maximum health to a newly joining boss, scaling the current wounds along. */
    private static void onJoin(EntityJoinLevelEvent event) {
        // Runs on the server only; client copies of entities keep whatever health the server
        // syncs.
        if (event.getLevel().isClientSide()) {
            return;
        }
        Boss boss = bossOf(event.getEntity());
        // bossOf also resolves projectiles and parts, but only an entity that is itself living has
        // a health attribute to resize, so those are skipped here.
        if (boss == null || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        AttributeInstance max = living.getAttribute(Attributes.MAX_HEALTH);
        if (max == null) {
            return;
        }
        // Compares against the attribute's base value, not getMaxHealth, because the configured
        // health replaces the base and leaves any modifiers in place.
        double old = max.getBaseValue();
        double wanted = boss.health();
        // Nothing to do when the base already matches, for example when a boss saved under the
        // current config is loaded again.
        if (Math.abs(old - wanted) < 0.001) {
            return;
        }
        // Must be measured before setBaseValue, because afterwards getMaxHealth reports the new
        // maximum. The 0.01 tolerance absorbs float rounding.
        boolean full = living.getHealth() >= living.getMaxHealth() - 0.01F;

        // From here on getMaxHealth reflects the configured value.
        max.setBaseValue(wanted);
        // scale the wounds only when resizing a boss loaded from disk; otherwise just cap the health
        if (full || (event.loadedFromDisk() && old > 0)) {
            // A full boss is topped up to the new maximum. A wounded boss loaded from disk keeps
            // its proportion. For example, 100 of 400 with a wanted 800 becomes 100 * 800 / 400 =
            // 200, capped by min at 800. The old > 0 test keeps the division from using zero.
            living.setHealth((float) (full ? wanted : Math.min(wanted, living.getHealth() * wanted / old)));
        } else if (living.getHealth() > wanted) {
            // A fresh wounded spawn keeps its current health unless it exceeds the new maximum.
            // For example, 300 with a wanted 200 is cut to 200, while 300 with a wanted 800 stays
            // at 300.
            living.setHealth((float) wanted);
        }
    }

    /**
     * Scales the damage a boss deals by its damage multiplier. Credit goes to the boss's body,
     * to the projectiles it fired and to Undermaw laceration damage.
     */
    private static void onDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        // Tries the credited attacker first, which is the shooter for projectile damage, and falls
        // back to the direct entity, such as an ownerless projectile that is a boss part.
        Boss boss = bossOf(source.getEntity());
        if (boss == null) {
            boss = bossOf(source.getDirectEntity());
        }
        // Laceration damage may arrive with no attacker at all, so it is matched by damage type
        // instead.
        if (boss == null && source.is(Undermaw.LACERATION)) {
            boss = Boss.UNDERMAW; // laceration counts for the Undermaw even without a known attacker
        }
        if (boss == null) {
            return;
        }
        // Combined per-boss and global factor. For example, a factor of 1.5 turns a 10-point hit
        // into 15, and 0.0 cancels the hit's damage entirely.
        double factor = boss.damage();
        // Factors within 0.0001 of 1.0 leave the amount untouched, which avoids a needless float
        // round trip on every hit.
        if (Math.abs(factor - 1.0) > 0.0001) {
            event.setAmount((float) (event.getAmount() * factor));
        }
    }
}
