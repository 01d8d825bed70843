/*
 * Registers seven game tests for the Frost Lord boss, each run in one shared environment on the
 * mod's test arena. Every test rebuilds a walled stone arena, spawns the lord at its centre with
 * or without AI, then chains delayed checks through runAfterDelay and ends in succeed or fail.
 * Checks that need time to come true are polled by waitFor, which reschedules itself until the
 * condition holds or its tick budget is spent. register must receive the mod bus so the deferred
 * function registry and the test listener are both attached.
 */
package dev.talvilor.frostlord;

import dev.talvilor.TalviLor;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class FrostLordTests {
    /**
     * Filled by the static block when the class loads, so every entry already exists when register
     * attaches it to the bus.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "forsaken_bosses");

    private static final Identifier FIRE = TalviLor.id("frost_lord_fire");
    private static final Identifier PHASE = TalviLor.id("frost_lord_phase");
    private static final Identifier LAVA = TalviLor.id("frost_lord_lava");
    private static final Identifier ICE = TalviLor.id("frost_lord_spike_tomb");
    private static final Identifier FIGHT = TalviLor.id("frost_lord_fight");
    private static final Identifier MACE = TalviLor.id("frost_lord_mace");
    private static final Identifier CRYSTAL = TalviLor.id("frost_lord_crystal");

    static {
        // Each function is stored under its identifier's path; register later builds the function
        // key from the full identifier, so the namespace given to create and the one in these ids
        // must agree.
        FUNCTIONS.register(FIRE.getPath(), () -> FrostLordTests::fire);
        FUNCTIONS.register(PHASE.getPath(), () -> FrostLordTests::phase);
        FUNCTIONS.register(LAVA.getPath(), () -> FrostLordTests::lava);
        FUNCTIONS.register(ICE.getPath(), () -> FrostLordTests::spikeAndTomb);
        FUNCTIONS.register(FIGHT.getPath(), () -> FrostLordTests::fight);
        FUNCTIONS.register(MACE.getPath(), () -> FrostLordTests::mace);
        FUNCTIONS.register(CRYSTAL.getPath(), () -> FrostLordTests::crystal);
    }

    private FrostLordTests() {}

    static void register(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(RegisterGameTestsEvent.class, e -> {
            // One environment is shared by all seven tests; the 300 in TestData is the per-test
            // tick limit, which has to outlast the longest schedule, fight's 261 ticks.
            Holder<TestEnvironmentDefinition<?>> env = e.registerEnvironment(
                    TalviLor.id("frost_lord"));
            // This array must name the same ids as the static block, or a test would point at a
            // function that was never registered.
            for (Identifier id : new Identifier[] {FIRE, PHASE, LAVA, ICE, FIGHT, MACE, CRYSTAL}) {
                e.registerTest(id, new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id),
                        new TestData<>(env, TalviLor.TEST_ARENA, 300, 0, true, Rotation.NONE)));
            }
        });
    }

    /**
     * Relative coordinates go through helper.absolutePos for chunk forcing; helper.setBlock takes
     * them relative itself.
     */
    private static void arena(GameTestHelper helper) {
        // Keep the chunks around the arena loaded for the whole test.
        for (int x = -8; x <= 8; x += 4) {
            // A 4-block step never skips a 16-wide chunk: for an absolute span of x 92 to 108 it
            // visits 92, 96, 100, 104, 108, hitting chunks 5 and 6, both computed by the shift by
            // 4.
            for (int z = -8; z <= 8; z += 4) {
                BlockPos p = helper.absolutePos(new BlockPos(x, 0, z));
                helper.getLevel().setChunkForced(p.getX() >> 4, p.getZ() >> 4, true);
            }
        }
        // Stone floor at y0 with clear air above, barrier walls around the arena.
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                // Ten layers of air clear anything left above the floor from an earlier run.
                for (int y = 1; y <= 10; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            }
        }
        // The barrier ring sits at ±7, one block past the floor's ±6 edge; corners are simply set
        // twice.
        for (int i = -7; i <= 7; i++) {
            for (int y = 1; y <= 10; y++) {
                helper.setBlock(new BlockPos(i, y, -7), Blocks.BARRIER);
                helper.setBlock(new BlockPos(i, y, 7), Blocks.BARRIER);
                helper.setBlock(new BlockPos(-7, y, i), Blocks.BARRIER);
                helper.setBlock(new BlockPos(7, y, i), Blocks.BARRIER);
            }
        }
    }

    private static FrostLordEntity spawn(GameTestHelper helper, boolean ai) {
        // The arena is always rebuilt first so the lord lands on the fresh floor at its centre.
        arena(helper);
        FrostLordEntity lord = helper.spawn(FrostLord.FROST_LORD.get(), new BlockPos(0, 1, 0));
        // With AI off the lord runs no goals, so a test can drive him only through direct calls.
        lord.setNoAi(!ai);
        return lord;
    }

    private static Husk dummy(GameTestHelper helper, BlockPos pos) {
        Husk husk = helper.spawn(EntityTypes.HUSK, pos);
        husk.setNoAi(true);
        // The base value is raised before setHealth, otherwise the health would be clamped to the
        // old maximum; tests detect any hit by health falling below 1000.
        husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        husk.setHealth(1000.0F);
        return husk;
    }

    // Fire bonus: a fire hit deals about a quarter more than a normal hit.
    private static void fire(GameTestHelper helper) {
        // AI is off so nothing but the two test hits changes his health.
        FrostLordEntity lord = spawn(helper, false);
        ServerLevel level = helper.getLevel();
        helper.runAfterDelay(2L, () -> {
            float h0 = lord.getHealth();
            lord.hurtServer(level, level.damageSources().cactus(), 20.0F);
            float plain = h0 - lord.getHealth();

            lord.damageCooldownTime = 0; // back-to-back hits share an invulnerability window
            float h1 = lord.getHealth();
            lord.hurtServer(level, level.damageSources().inFire(), 20.0F);
            float hot = h1 - lord.getHealth();

            if (plain <= 0 || hot <= 0) {
                helper.fail("hits did no damage: plain " + plain + ", fire " + hot);
                return;
            }
            // For example, 10 damage from the cactus hit and 12.5 from the fire hit give 1.25,
            // inside the accepted 1.15 to 1.35 band.
            float ratio = hot / plain;
            if (ratio < 1.15f || ratio > 1.35f) {
                helper.fail("fire should deal about 25 % more, ratio was " + ratio);
                return;
            }
            // Fire on him should go out quickly.
            lord.setRemainingFireTicks(400);
            helper.runAfterDelay(2L, () -> {
                // From 400 fire ticks he must shed at least 340 within two ticks to pass.
                if (lord.getRemainingFireTicks() > 60) {
                    helper.fail("still burning for " + lord.getRemainingFireTicks() + " ticks");
                } else {
                    helper.succeed();
                }
            });
        });
    }

    // Phase 1 stops at half health and starts the phase change; phase 2 goes below it.
    private static void phase(GameTestHelper helper) {
        FrostLordEntity lord = spawn(helper, true);
        ServerLevel level = helper.getLevel();
        helper.runAfterDelay(2L, () -> {
            // 2000 far exceeds his health, so the check expects the hit to be clamped to exactly
            // half of max health, within 0.01.
            lord.hurtServer(level, level.damageSources().generic(), 2000.0F);
            if (Math.abs(lord.getHealth() - lord.getMaxHealth() * 0.5F) > 0.01F) {
                helper.fail("phase 1 should stop at half health, health is " + lord.getHealth());
                return;
            }
            // The phase change must start within half a second.
            waitFor(helper, 1, 10,
                    () -> lord.getAction() == FrostLordEntity.Action.PHASE_SHIFT,
                    "the phase change did not start", () -> {
                // Polls every two ticks for up to about 100 ticks until phase 2 is reached and the
                // shift action is over.
                waitFor(helper, 2, 100,
                        () -> lord.getPhase() == 2 && lord.getAction() != FrostLordEntity.Action.PHASE_SHIFT,
                        "it did not reach phase 2", () -> {
                    // In phase 2 a hit takes him below half health.
                    lord.damageCooldownTime = 0;
                    lord.hurtServer(level, level.damageSources().generic(), 20.0F);
                    // He stood at exactly half before this hit, so any damage that lands puts him
                    // below it.
                    if (lord.getHealth() < lord.getMaxHealth() * 0.5F) {
                        helper.succeed();
                    } else {
                        helper.fail("phase 2 hits should take it below half, health " + lord.getHealth());
                    }
                });
            });
        });
    }

    private static void lava(GameTestHelper helper) {
        // AI is on here, since freezing nearby lava must come from his own behaviour.
        FrostLordEntity lord = spawn(helper, true);
        BlockPos pool = new BlockPos(2, 0, 0);
        // The lava replaces floor stone two blocks east of him; he then has 12 ticks to turn it to
        // obsidian.
        helper.runAfterDelay(2L, () -> helper.setBlock(pool, Blocks.LAVA));
        helper.runAfterDelay(14L, () -> {
            if (helper.getBlockState(pool).is(Blocks.OBSIDIAN)) {
                helper.succeed();
            } else {
                // His position is added to the message to show whether he wandered off the pool.
                helper.fail("lava next to it should freeze, found " + helper.getBlockState(pool)
                        + " (lord at " + lord.position() + ")");
            }
        });
    }

    private static void spikeAndTomb(GameTestHelper helper) {
        // AI is off, so any harm to the husk comes only from the spike and tomb under test.
        FrostLordEntity lord = spawn(helper, false);
        ServerLevel level = helper.getLevel();
        Husk husk = dummy(helper, new BlockPos(4, 1, 0));

        // The spike is spawned on the husk's own position with 10 damage and is checked 16 ticks
        // later.
        helper.runAfterDelay(2L, () -> FrostSpike.spawn(level, lord, husk.position(), 10.0F));
        helper.runAfterDelay(18L, () -> {
            if (husk.getHealth() >= 1000.0F) {
                helper.fail("the spike did not hurt the husk standing on it");
                return;
            }
            IceTomb tomb = IceTomb.encase(level, lord, husk);
            if (tomb == null) {
                helper.fail("no tomb formed");
                return;
            }
            // The victim inside cannot drift away.
            Vec3 held = tomb.position();
            // Moving the husk 1.5 blocks off must be undone within 6 ticks, to within 0.4 blocks
            // of the tomb.
            husk.setPos(held.x + 1.5, held.y, held.z);
            helper.runAfterDelay(6L, () -> {
                if (husk.position().distanceTo(held) > 0.4) {
                    helper.fail("the tomb should hold its victim, it is "
                            + husk.position().distanceTo(held) + " blocks away");
                    return;
                }
                // Four hits of 5 damage; one tick later the tomb must be dead and no tomb may
                // remain within 2 blocks of the husk.
                for (int i = 0; i < 4; i++) {
                    tomb.hurtServer(level, level.damageSources().generic(), 5.0F);
                }
                helper.runAfterDelay(1L, () -> {
                    AABB around = husk.getBoundingBox().inflate(2.0);
                    if (tomb.isAlive() || !level.getEntitiesOfClass(IceTomb.class, around).isEmpty()) {
                        helper.fail("the tomb should break after 4 hits");
                    } else {
                        helper.succeed();
                    }
                });
            });
        });
    }

    /**
     * The real brain against a still dummy: over thirteen seconds he must use at least one
     * attack and actually hurt it.
     */
    private static void fight(GameTestHelper helper) {
        FrostLordEntity lord = spawn(helper, true);
        Husk husk = dummy(helper, new BlockPos(4, 1, 0));
        // An EnumSet collapses the per-tick samples into the distinct actions seen.
        Set<FrostLordEntity.Action> seen = EnumSet.noneOf(FrostLordEntity.Action.class);
        // The target is set one tick after spawn, once both entities are in the level.
        helper.runAfterDelay(1L, () -> lord.setTarget(husk));
        // Samples his action every tick from 2 to 260, so a short attack between checks cannot be
        // missed.
        for (int t = 2; t <= 260; t++) {
            helper.runAfterDelay(t, () -> seen.add(lord.getAction()));
        }
        helper.runAfterDelay(261L, () -> {
            // NONE is removed so only real actions count toward the pass.
            seen.remove(FrostLordEntity.Action.NONE);
            // The actions and husk health are printed to standard output to help when the test
            // fails.
            System.out.println("frost_lord_fight: actions " + seen + ", husk health " + husk.getHealth());
            if (seen.isEmpty()) {
                helper.fail("no attack in 13 seconds");
            } else if (husk.getHealth() >= 1000.0F) {
                helper.fail("attacks " + seen + " never hurt the husk");
            } else {
                helper.succeed();
            }
        });
    }

    /**
     * A mace wielder above him is frozen in mid-air, losing her fall distance, and gets slow
     * falling once the ice breaks.
     */
    private static void mace(GameTestHelper helper) {
        FrostLordEntity lord = spawn(helper, true);
        // The husk is equipped with a mace and, one tick later, lifted 12 blocks above the lord
        // with a fall distance of 8.
        Husk smasher = dummy(helper, new BlockPos(1, 1, 0));
        smasher.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.MACE));
        helper.runAfterDelay(1L, () -> {
            lord.setTarget(smasher);
            smasher.setPos(smasher.getX(), lord.getY() + 12.0, smasher.getZ());
            smasher.fallDistance = 8.0; // as if already falling
        });
        // Polls every tick for up to 20 ticks for an ice tomb within one block of the smasher's
        // box.
        waitFor(helper, 1, 20,
                () -> !helper.getLevel()
                        .getEntitiesOfClass(IceTomb.class, smasher.getBoundingBox().inflate(1.0))
                        .isEmpty(),
                "the mace wielder above him was not frozen in mid-air", () -> {
            // Freezing must clear the fall distance to 0.5 or less.
            if (smasher.fallDistance > 0.5) {
                helper.fail("frozen, but the fall distance is still " + smasher.fallDistance);
                return;
            }
            // Once the ice breaks she must get slow falling.
            waitFor(helper, 2, 40,
                    () -> smasher.hasEffect(MobEffects.SLOW_FALLING),
                    "no slow falling after the ice broke", helper::succeed);
        });
    }

    private static void crystal(GameTestHelper helper) {
        FrostLordEntity lord = spawn(helper, false);
        ServerLevel level = helper.getLevel();
        Husk husk = dummy(helper, new BlockPos(4, 1, 0));
        helper.runAfterDelay(2L, () -> {
            // absoluteVec turns the arena-relative spot into world coordinates, since the crystal
            // is built and added directly instead of through the helper.
            Vec3 p = helper.absoluteVec(new Vec3(2.5, 1.0, 3.5));
            EndCrystal crystal = new EndCrystal(level, p.x, p.y, p.z);
            level.addFreshEntity(crystal);
            helper.runAfterDelay(1L, () -> {
                if (!crystal.isAlive()) {
                    helper.fail("the crystal should be placed normally");
                    return;
                }
                // One tick after placement the nearby crystal must already have raised his aegis.
                if (!lord.hasAegis()) {
                    helper.fail("a crystal next to him should raise his ice aegis");
                    return;
                }
                // A single hit bursts the aegis and never touches him.
                float lordBefore = lord.getHealth();
                // A vanilla end crystal explodes when hurt, so this 1-damage hit sets off the
                // blast.
                crystal.hurtServer(level, level.damageSources().generic(), 1.0F);
                helper.runAfterDelay(1L, () -> {
                    // The lord's health must not drop, while the husk four blocks east must lose
                    // some.
                    if (lord.getHealth() < lordBefore) {
                        helper.fail("the blast should burst the aegis, but he lost "
                                + (lordBefore - lord.getHealth()));
                    } else if (husk.getHealth() >= 1000.0F) {
                        helper.fail("the shards should hit the husk next to him");
                    } else {
                        helper.succeed();
                    }
                });
            });
        });
    }

    private static void waitFor(GameTestHelper helper, int step, int max,
            BooleanSupplier condition, String failure, Runnable then) {
        // On the step where the condition holds, then runs at once; otherwise the remaining budget
        // shrinks by step. With step 2 and max 5, checks fall at ticks 2, 4 and 6, and failure
        // comes on the third because 1 minus 2 is not positive, so the last check may land past
        // max.
        helper.runAfterDelay(step, () -> {
            if (condition.getAsBoolean()) {
                then.run();
            } else if (max - step <= 0) {
                helper.fail(failure);
            } else {
                waitFor(helper, step, max - step, condition, failure, then);
            }
        });
    }
}
