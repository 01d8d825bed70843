/*
 * Builds and registers four gametests for the kraken boss. The static block puts each test
 * function into the test-function registry under its identifier's path. register() then attaches
 * that registry to the mod bus and, on RegisterGameTestsEvent, binds each identifier to one shared
 * environment and the TEST_ARENA structure. Every test starts in spawn(), which floods a
 * barrier-walled pit and places the kraken with its AI on or off. The tests then check its state
 * after scheduled delays, and waitFor chains the polled stages so that each stage starts only once
 * the one before it holds.
 */
package dev.talvilor.kraken;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.fish.Cod;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Gametests for the kraken in a flooded pit. */
public final class KrakenTests {
    /**
     * Entries are added in the static block, which runs when the class loads and so before
     * register(modBus) attaches this registry to the bus.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS = DeferredRegister.create(
            Registries.TEST_FUNCTION, "forsaken_bosses");

    private static final net.minecraft.resources.Identifier LIMBS =
            dev.talvilor.TalviLor.id("kraken_limbs");
    private static final net.minecraft.resources.Identifier SEVER =
            dev.talvilor.TalviLor.id("kraken_sever");
    private static final net.minecraft.resources.Identifier REELING_PHASE =
            dev.talvilor.TalviLor.id("kraken_reeling_phase");
    private static final net.minecraft.resources.Identifier HUNT =
            dev.talvilor.TalviLor.id("kraken_hunt");

    static {
        // The key built in register() uses the full identifier, so it resolves to these functions
        // only if TalviLor.id uses the same namespace this registry was created with.
        FUNCTIONS.register(LIMBS.getPath(), () -> KrakenTests::limbs);
        FUNCTIONS.register(SEVER.getPath(), () -> KrakenTests::sever);
        FUNCTIONS.register(REELING_PHASE.getPath(), () -> KrakenTests::reelingPhase);
        FUNCTIONS.register(HUNT.getPath(), () -> KrakenTests::hunt);
    }

    private KrakenTests() {
    }

    static void register(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(RegisterGameTestsEvent.class, e -> {
            Holder<net.minecraft.gametest.framework.TestEnvironmentDefinition<?>> env = e.registerEnvironment(
                    dev.talvilor.TalviLor.id("kraken"));
            for (net.minecraft.resources.Identifier id : new net.minecraft.resources.Identifier[] {LIMBS, SEVER, REELING_PHASE, HUNT}) {
                // 260 is the time limit in ticks. It leaves room for the longest test, hunt, whose
                // final check runs at tick 221.
                e.registerTest(id, new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id),
                        new TestData<>(env, dev.talvilor.TalviLor.TEST_ARENA, 260, 0, true, Rotation.NONE)));
            }
        });
    }

    /** A sand floor with water up to a barrier lid, walled in barriers, with the chunks forced. */
    private static void flood(GameTestHelper helper) {
        // Force-load the chunks under the pit, each one once
        Set<Long> chunks = new HashSet<>();
        // Sampling every 4 blocks from -8 to 8 touches every 16-wide chunk the area crosses. The
        // set keeps a chunk that two samples share from being forced twice.
        for (int x = -8; x <= 8; x += 4) {
            for (int z = -8; z <= 8; z += 4) {
                BlockPos p = helper.absolutePos(new BlockPos(x, 0, z));
                // The shift by 4 turns a block coordinate into a chunk coordinate and rounds
                // toward negative infinity, so absolute x 37 gives chunk 2 and x -1 gives chunk
                // -1.
                if (chunks.add(net.minecraft.world.level.ChunkPos.pack(p.getX() >> 4, p.getZ() >> 4))) {
                    helper.getLevel().setChunkForced(p.getX() >> 4, p.getZ() >> 4, true);
                }
            }
        }
        // The interior is 13 by 13 (x and z from -6 to 6): sand at y 0, water from y 1 to 8, and a
        // barrier lid at y 9.
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.SAND);
                for (int y = 1; y <= 8; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.WATER);
                }
                helper.setBlock(new BlockPos(x, 9, z), Blocks.BARRIER);
            }
        }
        // The walls form a ring one block outside the interior, at ±7, from y 1 up to the lid
        // height. Corner blocks are set twice, which does no harm.
        for (int i = -7; i <= 7; i++) {
            for (int y = 1; y <= 9; y++) {
                helper.setBlock(new BlockPos(i, y, -7), Blocks.BARRIER);
                helper.setBlock(new BlockPos(i, y, 7), Blocks.BARRIER);
                helper.setBlock(new BlockPos(-7, y, i), Blocks.BARRIER);
                helper.setBlock(new BlockPos(7, y, i), Blocks.BARRIER);
            }
        }
    }

    /**
     * The pool is built before the spawn, so the kraken appears at y 3, already in the middle of
     * the water. Turning the AI off keeps it still for tests that only check geometry or damage.
     */
    private static KrakenEntity spawn(GameTestHelper helper, boolean ai) {
        flood(helper);
        KrakenEntity kraken = helper.spawn(Kraken.KRAKEN.get(), new BlockPos(0, 3, 0));
        kraken.setNoAi(!ai);
        return kraken;
    }

    /** Nine hitboxes, the mantle behind the axis and the limbs ahead of it. */
    private static void limbs(GameTestHelper helper) {
        KrakenEntity kraken = spawn(helper, false);
        // The checks run 3 ticks after the spawn, so they see the parts as the entity's ticking
        // has placed them.
        helper.runAfterDelay(3, () -> {
            if (kraken.getParts().length != 9) {
                helper.fail("expected 9 hitboxes, got " + kraken.getParts().length);
                return;
            }
            Vec3 facing = kraken.facing();
            // Each box's vertical centre is measured from a point 1.375 above the feet. The dot
            // product with facing gives a signed distance ahead, so a box centred 3 blocks behind
            // gives -3, which falls inside the mantle's range of -3.5 to -1.8.
            Vec3 axis = kraken.position().add(0, 1.375, 0);
            for (KrakenPart part : kraken.limbParts()) {
                Vec3 rel = part.position().add(0, part.getBbHeight() / 2, 0).subtract(axis);
                double ahead = rel.dot(facing);
                if (part.isMantle()) {
                    if (ahead > -1.8 || ahead < -3.5) {
                        helper.fail("mantle box " + ahead + " blocks along the body, expected 1.8-3.5 behind");
                    }
                } else {
                    // Tentacles reach further ahead of the axis than arms
                    double min = ArmRig.isTentacle(part.limb) ? 3.4 : 2.6;
                    // Arms must lie 2.6 to 4.0 blocks ahead, and tentacles 3.4 to 5.2.
                    double max = ArmRig.isTentacle(part.limb) ? 5.2 : 4.0;
                    if (ahead < min || ahead > max) {
                        helper.fail("limb " + part.limb + " box " + ahead + " blocks ahead, expected "
                                + min + "-" + max);
                        return;
                    }
                    // Tentacles should hang below the axis, not level with it
                    if (ArmRig.isTentacle(part.limb) && rel.y > -0.3) {
                        helper.fail("tentacle " + part.limb + " box should hang below the axis, is at "
                                + rel.y);
                        return;
                    }
                }
            }
            helper.succeed();
        });
    }

    /** Two hits cut an arm, and three cuts make the kraken reel. */
    private static void sever(GameTestHelper helper) {
        KrakenEntity kraken = spawn(helper, false);
        ServerLevel level = helper.getLevel();
        helper.runAfterDelay(3, () -> {
            float health = kraken.getHealth();
            KrakenPart arm = kraken.limbParts()[0];
            // The failure text assumes a 34-health arm: the first 20 damage leaves 14, and the
            // second 20 below should cut it.
            arm.hurtServer(level, level.damageSources().generic(), 20.0f);
            if (kraken.isSevered(0)) {
                helper.fail("a 20 damage hit should not sever a 34 health arm");
                return;
            }
            if (kraken.getHealth() >= health) {
                helper.fail("limb hits should pass damage on to the kraken");
                return;
            }
            helper.runAfterDelay(10, () -> {
                // A second hit cuts the arm
                arm.hurtServer(level, level.damageSources().generic(), 20.0f);
                if (!kraken.isSevered(0) || arm.isPickable()) {
                    helper.fail("the second hit should sever arm 0 and make its box unhittable");
                    return;
                }
                // The cut releases an air pocket
                AABB around = kraken.getBoundingBox().inflate(12);
                if (level.getEntitiesOfClass(AirPocket.class, around).isEmpty()) {
                    helper.fail("a severed limb should release an air pocket");
                    return;
                }
                // Two more arms go, and the third cut makes it start to reel
                kraken.limbParts()[1].hurtServer(level, level.damageSources().generic(), 100.0f);
                if (kraken.staggerPending) {
                    helper.fail("two cuts should not make it reel yet");
                    return;
                }
                kraken.limbParts()[3].hurtServer(level, level.damageSources().generic(), 100.0f);
                if (kraken.severedCount() != 3 || !kraken.staggerPending) {
                    helper.fail(kraken.severedCount() + " cuts, reeling " + kraken.staggerPending);
                    return;
                }
                helper.succeed();
            });
        });
    }

    /** Three cuts make it reel, half health while reeling starts the roar, and it comes
     * back whole. */
    private static void reelingPhase(GameTestHelper helper) {
        // The AI is on because the kraken's ticking has to carry it through stagger, roar and the
        // phase change.
        KrakenEntity kraken = spawn(helper, true);
        ServerLevel level = helper.getLevel();
        helper.runAfterDelay(2, () -> {
            // The limbs are cut directly through sever() at tick 2, without going through damage.
            for (int limb : new int[] {0, 1, 2}) {
                kraken.sever(level, limb);
            }
        });
        // This polls every 3 ticks, for up to 60 ticks.
        waitFor(helper, 3, 60, () -> kraken.getAction() == KrakenEntity.Action.STAGGER,
                "it never started to reel after three cuts", () -> {
            // Knock it to half health while reeling
            kraken.hurtServer(level, level.damageSources().generic(), 1000.0f);
            // The roar must begin within 8 ticks of the heavy hit, polled every tick.
            waitFor(helper, 1, 8, () -> kraken.getAction() == KrakenEntity.Action.ROAR,
                    () -> "at half health while reeling the phase change did not start (action "
                    + kraken.getAction() + ")", () -> {
                // This waits until phase 2 is reached and the roar has also ended, so the checks
                // below see the state after the roar.
                waitFor(helper, 1, 80, () -> kraken.getPhase() == 2
                        && kraken.getAction() != KrakenEntity.Action.ROAR,
                        "it did not reach phase 2", () -> {
                    if (kraken.severedCount() != 0) {
                        helper.fail("the roar should regrow every limb, " + kraken.severedCount()
                                + " still severed");
                        return;
                    }
                    // And it can be hurt again
                    float before = kraken.getHealth();
                    // The hurt cooldown is cleared so that the 10-damage hit is measured against
                    // phase 2 and not dropped by a leftover cooldown.
                    kraken.setInvulnerableTime(0);
                    kraken.hurtServer(level, level.damageSources().generic(), 10.0f);
                    if (kraken.getHealth() >= before) {
                        helper.fail("phase 2 hits should hurt it again, health stayed " + before);
                        return;
                    }
                    helper.succeed();
                });
            });
        });
    }

    /** With a target it attacks, moves and stays in the water. */
    private static void hunt(GameTestHelper helper) {
        KrakenEntity kraken = spawn(helper, true);
        // With 1000 health and no AI, the cod survives the attacks and stays where it was placed,
        // giving the kraken a fixed target.
        Cod prey = helper.spawn(EntityTypes.COD, new BlockPos(4, 4, 4));
        prey.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH)
                .setBaseValue(1000);
        prey.setHealth(1000);
        prey.setNoAi(true);

        Set<KrakenEntity.Action> seen = java.util.EnumSet.noneOf(KrakenEntity.Action.class);
        Vec3 start = kraken.position();
        // The target is set at tick 1, and the kraken's action is then sampled every tick from 2
        // to 220.
        helper.runAfterDelay(1, () -> kraken.setTarget(prey));
        for (int t = 2; t <= 220; t++) {
            helper.runAfterDelay(t, () -> seen.add(kraken.getAction()));
        }
        helper.runAfterDelay(221, () -> {
            // NONE is removed, so only real actions count as an attack.
            seen.remove(KrakenEntity.Action.NONE);
            // The observed actions and the distance moved go to standard output, to help read a
            // failing run.
            System.out.println("kraken_hunt: actions " + seen + ", moved "
                    + kraken.position().distanceTo(start));
            if (seen.isEmpty()) {
                // 220 sampled ticks are 11 seconds at 20 ticks a second.
                helper.fail("no attack in 11 seconds");
                return;
            }
            if (!kraken.isInWater()) {
                helper.fail("it left the water");
                return;
            }
            // Barely moving (under 0.5 blocks) is accepted only if a MAELSTROM was seen.
            if (kraken.position().distanceTo(start) < 0.5 && !seen.contains(KrakenEntity.Action.MAELSTROM)) {
                helper.fail("it never moved");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * Checks the condition every step ticks, with max as the tick budget left. For step 3 and max
     * 60 the checks run at ticks 3, 6 and so on up to 60: at that last check max minus step is 0,
     * so it fails instead of scheduling again. Each recursive call counts its delay from the
     * moment it runs.
     */
    private static void waitFor(GameTestHelper helper, int step, int max,
                                java.util.function.BooleanSupplier condition, String failure, Runnable then) {
        waitFor(helper, step, max, condition, () -> failure, then);
    }

    /** Same as above, but the failure message is built only when the wait fails. */
    private static void waitFor(GameTestHelper helper, int step, int max,
                                java.util.function.BooleanSupplier condition,
                                java.util.function.Supplier<String> failure, Runnable then) {
        helper.runAfterDelay(step, () -> {
            if (condition.getAsBoolean()) {
                then.run();
            } else if (max - step <= 0) {
                helper.fail(failure.get());
            } else {
                waitFor(helper, step, max - step, condition, failure, then);
            }
        });
    }
}
