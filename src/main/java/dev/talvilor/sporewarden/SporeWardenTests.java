/*
 * Registers six game tests for the boss and the crozier, together with the functions behind them.
 * The static block queues each test body into a TEST_FUNCTION deferred register. register attaches
 * that register to the mod bus, then builds one shared environment and a FunctionGameTestInstance
 * per id, so every id in the static block must also appear in the array. Each test either builds a
 * walled arena and spawns the boss, or sets up the crozier holder and a dummy foe. It waits a few
 * ticks, drives damage or abilities directly, and ends in succeed or fail. waitFor supplies
 * tick-based polling for behaviour the boss AI has to trigger itself.
 */
package dev.talvilor.sporewarden;

import dev.talvilor.TalviLor;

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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the Spore Warden. Each function builds a fresh walled arena; foes are
 * frozen husks with raised health and no armor.
 */
public final class SporeWardenTests {
    private SporeWardenTests() {
    }

    /**
     * The functions are registered under this literal namespace, but register looks them up
     * through keys built with TalviLor.id. The two namespaces must therefore match, or the
     * test instances will name functions that were never registered.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "forsaken_bosses");

    private static final Identifier PHASE = TalviLor.id("spore_warden_phase");
    private static final Identifier WEAKNESS = TalviLor.id("spore_warden_weakness");
    private static final Identifier SHIELD = TalviLor.id("spore_warden_cap_shield");
    private static final Identifier MACE = TalviLor.id("spore_warden_mace");
    private static final Identifier SHROOM = TalviLor.id("spore_warden_shroom");
    private static final Identifier CROZIER = TalviLor.id("mycelial_crozier_powers");

    static {
        // Only the path part of each id becomes the function's registry name. Each supplier
        // returns a method reference that the deferred register stores as the Consumer.
        FUNCTIONS.register(PHASE.getPath(), () -> SporeWardenTests::phase);
        FUNCTIONS.register(WEAKNESS.getPath(), () -> SporeWardenTests::weakness);
        FUNCTIONS.register(SHIELD.getPath(), () -> SporeWardenTests::capShield);
        FUNCTIONS.register(MACE.getPath(), () -> SporeWardenTests::mace);
        FUNCTIONS.register(SHROOM.getPath(), () -> SporeWardenTests::shroom);
        FUNCTIONS.register(CROZIER.getPath(), () -> SporeWardenTests::crozier);
    }

    static void register(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(RegisterGameTestsEvent.class, event -> {
            Holder<TestEnvironmentDefinition<?>> env = event.registerEnvironment(TalviLor.id("spore_warden"));
            for (Identifier id : new Identifier[]{PHASE, WEAKNESS, SHIELD, MACE, SHROOM, CROZIER}) {
                // Each TestData sets the arena structure, a 300-tick timeout, zero setup ticks,
                // required status and no rotation. Every delay and waitFor window has to finish
                // inside those 300 ticks.
                event.registerTest(id, new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id),
                        new TestData<>(env, TalviLor.TEST_ARENA, 300, 0, true, Rotation.NONE)));
            }
        });
    }

    /** Stone-floored arena cleared above and walled with barriers, with its chunks force-loaded. */
    private static void arena(GameTestHelper helper) {
        // This forces chunks on a 4-block grid from -8 to 8. The grid is finer than a 16-block
        // chunk, so every chunk the 15×15 walled area touches is loaded. The shift turns an
        // absolute block coordinate into a chunk coordinate, for example 37 >> 4 = 2 and -3 >> 4 =
        // -1.
        for (int x = -8; x <= 8; x += 4) {
            for (int z = -8; z <= 8; z += 4) {
                BlockPos p = helper.absolutePos(new BlockPos(x, 0, z));
                helper.getLevel().setChunkForced(p.getX() >> 4, p.getZ() >> 4, true);
            }
        }
        // This lays a 13×13 stone floor at y 0 and clears ten layers of air above it, removing
        // anything the structure left inside.
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                for (int y = 1; y <= 10; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            }
        }
        // The barrier ring sits at ±7, just outside the cleared square, and rises to the same
        // height of 10. The corner columns are set twice, which does no harm.
        for (int i = -7; i <= 7; i++) {
            for (int y = 1; y <= 10; y++) {
                helper.setBlock(new BlockPos(i, y, -7), Blocks.BARRIER);
                helper.setBlock(new BlockPos(i, y, 7), Blocks.BARRIER);
                helper.setBlock(new BlockPos(-7, y, i), Blocks.BARRIER);
                helper.setBlock(new BlockPos(7, y, i), Blocks.BARRIER);
            }
        }
    }

    /**
     * The boss stands at the arena centre. Passing false freezes its AI, so tests that call its
     * methods directly are not disturbed by its own actions. The shield and mace tests pass true
     * because the boss has to react on its own.
     */
    private static SporeWardenEntity spawn(GameTestHelper helper, boolean ai) {
        arena(helper);
        SporeWardenEntity boss = helper.spawn(SporeWarden.SPORE_WARDEN.get(), new BlockPos(0, 1, 0));
        boss.setNoAi(!ai);
        return boss;
    }

    /**
     * The max health is raised before setHealth because setHealth clamps to the current maximum.
     * With zero armor, damage taken is not reduced by armor, so any loss is easy to detect.
     */
    private static Husk dummy(GameTestHelper helper, BlockPos pos) {
        Husk husk = helper.spawn(EntityTypes.HUSK, pos);
        husk.setNoAi(true);
        husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        husk.setHealth(1000);
        husk.getAttribute(Attributes.ARMOR).setBaseValue(0);
        return husk;
    }

    /** A lethal hit in phase one stops at half health and flags the phase shift. */
    private static void phase(GameTestHelper helper) {
        SporeWardenEntity boss = spawn(helper, false);
        ServerLevel level = helper.getLevel();
        helper.runAfterDelay(2, () -> {
            // 10000 damage is far more than any health pool, so the boss can survive only if phase
            // one clamps the hit.
            boss.hurtServer(level, level.damageSources().generic(), 10000);
            if (!boss.isAlive()) {
                helper.fail("one hit killed it in phase 1");
            } else if (Math.abs(boss.getHealth() - boss.getMaxHealth() * 0.5f) > 0.01f) {
                helper.fail("health " + boss.getHealth() + ", expected half");
            } else if (!boss.phaseShiftPending) {
                helper.fail("phaseShiftPending should be true");
            } else {
                // The test calls enterPhaseTwo itself instead of waiting for the boss to act on
                // the pending flag, then checks the result through getPhase.
                boss.enterPhaseTwo(level);
                if (boss.getPhase() != 2) {
                    helper.fail("did not enter phase 2");
                } else {
                    helper.succeed();
                }
            }
        });
    }

    /** Fire and axe hits must deal clearly more than plain and bare-handed hits. */
    private static void weakness(GameTestHelper helper) {
        SporeWardenEntity boss = spawn(helper, false);
        ServerLevel level = helper.getLevel();
        Player bare = helper.makeMockPlayer(GameType.SURVIVAL);
        Player axeman = helper.makeMockPlayer(GameType.SURVIVAL);
        axeman.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_AXE));
        helper.runAfterDelay(2, () -> {
            // All four hits use the same nominal 20 damage, so the health lost on each one can be
            // compared directly.
            float start = boss.getHealth();
            boss.hurtServer(level, level.damageSources().generic(), 20);
            float baseLost = start - boss.getHealth();

            // damageCooldownTime is zeroed before each later hit so the hit lands immediately
            // after the previous one and its loss can be read on its own.
            boss.damageCooldownTime = 0;
            float beforeFire = boss.getHealth();
            boss.hurtServer(level, level.damageSources().onFire(), 20);
            float fireLost = beforeFire - boss.getHealth();

            boss.damageCooldownTime = 0;
            float beforeBare = boss.getHealth();
            boss.hurtServer(level, level.damageSources().playerAttack(bare), 20);
            float bareLost = beforeBare - boss.getHealth();

            boss.damageCooldownTime = 0;
            float beforeAxe = boss.getHealth();
            boss.hurtServer(level, level.damageSources().playerAttack(axeman), 20);
            float axeLost = beforeAxe - boss.getHealth();

            // Each bonus must beat its baseline by more than 15%. A 20-point base loss, for
            // example, requires fire to remove more than 23.
            if (fireLost <= baseLost * 1.15f) {
                helper.fail("fire dealt " + fireLost + " vs base " + baseLost);
            } else if (axeLost <= bareLost * 1.15f) {
                helper.fail("axe dealt " + axeLost + " vs non-axe " + bareLost);
            } else {
                helper.succeed();
            }
        });
    }

    /** Cap shield raised near an end crystal: arrows deal no damage, two axe hits crack it and stun the boss. */
    private static void capShield(GameTestHelper helper) {
        SporeWardenEntity boss = spawn(helper, true);
        ServerLevel level = helper.getLevel();
        Player axeman = helper.makeMockPlayer(GameType.SURVIVAL);
        axeman.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_AXE));
        helper.runAfterDelay(2, () -> {
            Vec3 p = helper.absoluteVec(new Vec3(3, 1, 3));
            // The crystal goes in only after the boss has been alive for two ticks. It sits three
            // blocks away on both horizontal axes, the nearness the docstring describes.
            level.addFreshEntity(new EndCrystal(level, p.x, p.y, p.z));

            // The boss has ten one-tick polls to switch into CAP_SHIELD through its own AI.
            waitFor(helper, 1, 10, () -> boss.getAction() == SporeWardenEntity.Action.CAP_SHIELD,
                    "did not raise CAP_SHIELD near end crystal", () -> {
                        float beforeArrow = boss.getHealth();
                        Arrow arrow = new Arrow(EntityTypes.ARROW, level);
                        // The arrow has no owner. The check only requires that health did not
                        // fall.
                        boss.hurtServer(level, level.damageSources().arrow(arrow, null), 20);
                        if (boss.getHealth() < beforeArrow) {
                            helper.fail("arrow damaged boss through CAP_SHIELD");
                            return;
                        }

                        // Two 10-damage axe hits, with the cooldown cleared before each, must be
                        // enough to leave the boss STUNNED.
                        boss.damageCooldownTime = 0;
                        boss.hurtServer(level, level.damageSources().playerAttack(axeman), 10);
                        boss.damageCooldownTime = 0;
                        boss.hurtServer(level, level.damageSources().playerAttack(axeman), 10);
                        if (boss.getAction() != SporeWardenEntity.Action.STUNNED) {
                            helper.fail("two axe hits did not crack CAP_SHIELD into STUNNED (" + boss.getAction() + ")");
                        } else {
                            helper.succeed();
                        }
                    });
        });
    }

    /** A mace wielder falling onto the cap is bounced up with slow falling and its fall distance cleared. */
    private static void mace(GameTestHelper helper) {
        SporeWardenEntity boss = spawn(helper, true);
        Husk smasher = dummy(helper, new BlockPos(1, 1, 0));
        smasher.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.MACE));
        helper.runAfterDelay(2, () -> {
            boss.setTarget(smasher);
            // The husk is placed 7.5 blocks above the boss's feet, moving down at 0.6 per tick
            // with 8 blocks of fall already counted, as if it were diving with the mace.
            smasher.setPos(smasher.getX(), boss.getY() + 7.5, smasher.getZ());
            smasher.setDeltaMovement(0, -0.6, 0);
            smasher.fallDistance = 8;
        });
        // waitFor is scheduled at test start, so its first poll at tick 1 runs before the setup at
        // tick 2 and fails harmlessly. The bounce must then happen within the remaining 20-tick
        // window.
        waitFor(helper, 1, 20,
                () -> smasher.hasEffect(MobEffects.SLOW_FALLING) && smasher.getDeltaMovement().y > 0.2,
                "smasher above boss was not bounced off the cap", () -> {
                    // The bounce alone is not enough: the stored fall distance must also be
                    // cleared to at most 0.5.
                    if (smasher.fallDistance > 0.5) {
                        helper.fail("bounced, but fallDistance is still " + smasher.fallDistance);
                    } else {
                        helper.succeed();
                    }
                });
    }

    /** Destroying a sprouted shroom backlashes damage onto the boss. */
    private static void shroom(GameTestHelper helper) {
        SporeWardenEntity boss = spawn(helper, false);
        ServerLevel level = helper.getLevel();
        helper.runAfterDelay(2, () -> {
            // The shroom is placed three blocks along +x from the boss. A null return means
            // nothing sprouted.
            SporeShroom s = SporeShroom.sproutNear(level, boss, boss.position().add(3, 0, 0));
            if (s == null) {
                helper.fail("failed to sprout SporeShroom");
                return;
            }
            float before = boss.getHealth();
            // 100 generic damage is meant to destroy the shroom. The test then measures only the
            // change in the boss's health.
            s.hurtServer(level, level.damageSources().generic(), 100);
            float lost = before - boss.getHealth();
            // The threshold of 11.5 leaves half a point of slack below the expected 12.
            if (lost < 11.5f) {
                helper.fail("expected backlash 12.0, boss lost " + lost);
            } else {
                helper.succeed();
            }
        });
    }

    /** Held-crozier poison immunity, spore volley, and root-surge snare, regeneration and damage. */
    private static void crozier(GameTestHelper helper) {
        // No boss is spawned here. Only the arena is built, for the player and the foe.
        arena(helper);
        ServerLevel level = helper.getLevel();
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        Vec3 at = helper.absoluteVec(new Vec3(0.5, 1, 0.5));
        // snapTo puts the player at the centre of the block with yaw and pitch 0. The foe then
        // stands 2.5 blocks away along +x.
        player.snapTo(at.x, at.y, at.z, 0.0f, 0.0f);
        ItemStack crozier = new ItemStack(SporeWarden.MYCELIAL_CROZIER.get());
        player.setItemSlot(EquipmentSlot.MAINHAND, crozier);
        Husk foe = dummy(helper, new BlockPos(3, 1, 0));
        helper.runAfterDelay(2, () -> {
            // The poison check runs right after addEffect, so the held crozier must refuse the
            // effect at once rather than clear it on a later tick.
            player.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 0));
            if (player.hasEffect(MobEffects.POISON)) {
                helper.fail("held crozier should block poison");
                return;
            }
            // sporeVolley returns the orb it created, and the test checks that orb directly.
            SporeOrb orb = MycelialCrozierItem.sporeVolley(level, player, crozier);
            if (!orb.isAlive()) {
                helper.fail("sporeVolley did not spawn an orb");
                return;
            }
            // rootSurge returns how many foes it snared. The husk is the only candidate, so the
            // count must be at least one, and its health must drop below the starting 1000.
            int snared = MycelialCrozierItem.rootSurge(level, player, crozier);
            if (snared < 1) {
                helper.fail("rootSurge snared 0 foes");
                return;
            }
            if (!player.hasEffect(MobEffects.REGENERATION)) {
                helper.fail("rootSurge did not grant regeneration");
                return;
            }
            if (foe.getHealth() >= 1000) {
                helper.fail("rootSurge did not damage foe");
                return;
            }
            helper.succeed();
        });
    }

    /** Polls the condition every {@code step} ticks for up to {@code max} ticks, then runs {@code then} or fails. */
    private static void waitFor(GameTestHelper helper, int step, int max, BooleanSupplier condition,
                                String failure, Runnable then) {
        // Each failed poll schedules the next one with the remaining budget reduced by step. With
        // step 1 and max 10 the condition is checked at ticks 1 through 10. With step 3 and max 10
        // it is checked at 3, 6, 9 and 12, the last check coming once the remaining budget is 1.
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
