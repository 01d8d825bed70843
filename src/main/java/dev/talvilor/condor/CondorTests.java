/*
 * Registers and runs three game tests against a live condor: wing hitbox placement and crashing it
 * by wing hits, the phase 1 damage cap, and the crash, stun and phase change sequence on solid
 * ground. The static block fills the test-function register when the class loads. register must
 * then attach that register to the mod bus and, through the test-registration event, pair each
 * function id with a test instance. Each test schedules its checks with runAfterDelay and ends in
 * one succeed or fail. The wing and ground tests chain later stages through recursive callbacks
 * rather than blocking.
 */
package dev.talvilor.condor;

import dev.talvilor.TalviLor;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the Carrion Condor, run on a live condor in the test arena.
 */
public final class CondorTests {
    /**
     * Holds the test bodies under the "forsaken_bosses" namespace; entries are added in the static
     * block and only go live once register hands this register to the mod bus.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "forsaken_bosses");

    private static final Identifier WINGS = TalviLor.id("condor_wings");
    private static final Identifier PHASE = TalviLor.id("condor_phase");
    private static final Identifier GROUND_PHASE = TalviLor.id("condor_ground_phase");

    static {
        // Registered by path only, while the test instances look the function up with a key built
        // from the full Identifier, so the id's namespace must match the register's for that
        // lookup to find it.
        FUNCTIONS.register(WINGS.getPath(), () -> (Consumer<GameTestHelper>) CondorTests::wings);
        FUNCTIONS.register(PHASE.getPath(), () -> (Consumer<GameTestHelper>) CondorTests::phase);
        FUNCTIONS.register(GROUND_PHASE.getPath(), () -> (Consumer<GameTestHelper>) CondorTests::groundPhase);
    }

    private CondorTests() {
    }

    static void register(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(RegisterGameTestsEvent.class, e -> {
            // All three tests share this one environment and the same arena structure, and each
            // instance's function key is the Identifier that named its registered function.
            Holder<TestEnvironmentDefinition<?>> env = e.registerEnvironment(TalviLor.id("condor"));
            for (Identifier id : new Identifier[] {WINGS, PHASE, GROUND_PHASE}) {
                e.registerTest(id, new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id),
                        new TestData<>(env, TalviLor.TEST_ARENA, 200, 0, true, Rotation.NONE)));
            }
        });
    }

    /**
     * Spawns at (0, 3, 0) relative to the test structure with AI off, so the condor holds still
     * and its wing boxes stay where the checks measure them.
     */
    private static CondorEntity spawn(GameTestHelper helper) {
        CondorEntity condor = (CondorEntity) helper.spawn((EntityType) Condor.CONDOR.get(), new BlockPos(0, 3, 0));
        condor.setNoAi(true);
        return condor;
    }

    /** Four wing boxes at the right distances, and six wing hits crash it and pass damage on. */
    private static void wings(GameTestHelper helper) {
        CondorEntity condor = spawn(helper);
        ServerLevel level = helper.getLevel();

        helper.runAfterDelay(3, () -> {
            // The checks run three ticks after spawning, once the entity has had time to tick.
            if (condor.getParts().length != 4) {
                helper.fail("expected 4 wing hitboxes, got " + condor.getParts().length);
                return;
            }
            // Each wing box has to sit within its band of sideways distance from the body.
            for (CondorPart part : condor.wingParts()) {
                Vec3 rel = part.position().subtract(condor.position());
                // Height is ignored: a box at relative offset (3, 1, 3) gives hypot(3, 3) ≈ 4.24,
                // which is inside the outer band of 3.3 to 4.8 but outside the inner band of 1.2
                // to 2.4.
                double lateral = Math.hypot(rel.x, rel.z);
                double min = part.outer ? 3.3 : 1.2;
                double max = part.outer ? 4.8 : 2.4;
                if (lateral < min || lateral > max) {
                    helper.fail((part.side == 0 ? "left" : "right") + (part.outer ? " outer" : " inner")
                            + " wing box at " + lateral + " blocks, expected " + min + "-" + max);
                    return;
                }
            }
            float health = condor.getHealth();
            // Health is taken here, before any hit, so the final check can tell whether wing
            // damage reached the body.
            hitWing(helper, level, condor, 0, health);
        });
    }

    /**
     * Recursive: hit is the number of hits already landed, and each call lands one and schedules
     * the next. With the three-tick start and eleven ticks between hits, the verdict at hit 6
     * comes 69 ticks after spawning.
     */
    private static void hitWing(GameTestHelper helper, ServerLevel level, CondorEntity condor, int hit, float startHealth) {
        if (hit == 6) {
            if (condor.getWingHits() != 6) {
                helper.fail("wing hits " + condor.getWingHits());
            } else if (!condor.crashPending) {
                helper.fail("6 wing hits should knock it out of the sky");
            } else if (condor.getHealth() >= startHealth) {
                helper.fail("wing hits should pass damage on to the condor");
            } else {
                helper.succeed();
            }
            return;
        }
        // Alternate between two of the wing boxes.
        CondorPart part = condor.wingParts()[(hit % 2 == 0) ? 1 : 3];
        part.hurtServer(level, level.damageSources().generic(), 10f);
        // The counter must rise by exactly one per hit, so a hit that is swallowed or counted
        // twice fails at the hit that caused it rather than at the end.
        if (condor.getWingHits() != hit + 1) {
            helper.fail("after wing hit " + (hit + 1) + " the counter is " + condor.getWingHits());
            return;
        }
        // Past the 0.5 second immunity between hits.
        helper.runAfterDelay(11, () -> hitWing(helper, level, condor, hit + 1, startHealth));
    }

    /**
     * Crashed and stunned on the floor, half health starts the phase change there, and once it
     * reaches phase 2 hits hurt it again.
     */
    private static void groundPhase(GameTestHelper helper) {
        // Lays a 7 by 7 stone floor at y 0 so the crash ends on a solid surface under the condor.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        // Spawned with AI on, unlike spawn, because the condor itself must carry out the crash,
        // stun and screech; only the crash is forced, by setting crashPending.
        CondorEntity condor = (CondorEntity) helper.spawn((EntityType) Condor.CONDOR.get(), new BlockPos(0, 2, 0));
        ServerLevel level = helper.getLevel();
        helper.runAfterDelay(2, () -> condor.crashPending = true);
        // The nested waits poll for the stun within 60 ticks, checking every 3. They then poll for
        // the screech within 8 ticks, checking every tick. Last, they poll for phase 2 with the
        // screech over, within 60 ticks.
        waitFor(helper, 3, 60,
                () -> condor.getAction() == CondorEntity.Action.STUNNED,
                () -> "it never lay stunned after the crash", () -> {
                    // The 1000 points are far past its health; as the phase test checks, phase 1
                    // should stop at half health, and that is what must start the screech here.
                    condor.hurtServer(level, level.damageSources().generic(), 1000f);
                    waitFor(helper, 1, 8,
                            () -> condor.getAction() == CondorEntity.Action.SCREECH,
                            () -> "at half health on the ground the phase change did not start (action "
                                    + condor.getAction() + ")",
                            () -> waitFor(helper, 1, 60,
                                    () -> condor.getPhase() == 2 && condor.getAction() != CondorEntity.Action.SCREECH,
                                    () -> "it did not reach phase 2", () -> {
                                float before = condor.getHealth();
                                // Clears the hurt immunity left by the 1000-point hit so the
                                // 10-point test hit is not ignored.
                                condor.setInvulnerableTime(0);
                                condor.hurtServer(level, level.damageSources().generic(), 10f);
                                if (condor.getHealth() < before) {
                                    helper.succeed();
                                } else {
                                    helper.fail("phase 2 hits should hurt it again, health stayed " + before);
                                }
                            }));
                });
    }

    /** Runs the next stage the moment the condition is met, and fails on time if it never is. */
    private static void waitFor(GameTestHelper helper, int step, int max, BooleanSupplier condition,
                                Supplier<String> failure, Runnable then) {
        // Polls every step ticks until max is spent. With step 3 and max 60, checks fall at 3, 6,
        // … 60 ticks. At the twentieth check max is 3 and max - step is 0, so a condition that is
        // still false fails. If max is at most step, only one check runs.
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

    /** A killing blow in phase 1 stops at half health and starts the phase change. */
    private static void phase(GameTestHelper helper) {
        CondorEntity condor = spawn(helper);
        ServerLevel level = helper.getLevel();
        helper.runAfterDelay(2, () -> {
            // From full health, a 1000-point hit must leave it alive at half its max health,
            // within 0.01, with the phase change flagged.
            condor.hurtServer(level, level.damageSources().generic(), 1000f);
            if (!condor.isAlive() || Math.abs(condor.getHealth() - condor.getMaxHealth() * 0.5f) > 0.01f) {
                helper.fail("phase 1 should stop at half health, got " + condor.getHealth());
                return;
            }
            if (!condor.phaseShiftPending) {
                helper.fail("half health should start the phase change");
                return;
            }
            helper.succeed();
        });
    }
}
