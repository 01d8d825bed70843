/*
 * Defines a game test that spawns the Stiltmother with its AI off and checks its leg system
 * through the part entities. The test function is registered in a DeferredRegister during static
 * initialisation. register attaches that register to the mod bus and, when RegisterGameTestsEvent
 * fires, declares the test with a key that points back to the registered function. The test body
 * waits a few ticks, then checks part positions, which boxes can be hit, leg-break damage, the hit
 * cooldown and the collapse after a third broken leg, in sequence on one boss.
 */
package dev.talvilor.stiltmother;

import dev.talvilor.TalviLor;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The boss's game tests, living with the boss.
 *
 * <p>The test functions go through a DeferredRegister; the tests themselves are added when
 * {@link RegisterGameTestsEvent} fires.
 */
public final class StiltmotherTests {

    /**
     * Holds the test functions under the "forsaken_bosses" namespace. It only reaches the game
     * once register(modBus) has attached it.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "forsaken_bosses");

    private static final Identifier LEGS = TalviLor.id("stiltmother_legs");

    static {
        // The entry's name is LEGS's path, and the ResourceKey built from LEGS in register must
        // resolve to this same entry.
        FUNCTIONS.register(LEGS.getPath(), () -> StiltmotherTests::legs);
    }

    private StiltmotherTests() {
    }

    /**
     * Call this once during mod construction. The register has to be attached to the bus before
     * the game-test event fires, or the function key would have no entry behind it.
     */
    static void register(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(RegisterGameTestsEvent.class, e -> {
            Holder<TestEnvironmentDefinition<?>> env = e.registerEnvironment(TalviLor.id("default"));
            // The test uses the TEST_ARENA structure, a 100-tick time limit, no setup ticks, no
            // rotation, and is marked required.
            e.registerTest(LEGS, new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, LEGS),
                    new TestData(env, TalviLor.TEST_ARENA, 100, 0, true, Rotation.NONE)));
        });
    }

    /**
     * The leg system end to end: the hitboxes must sit where the legs and body are, only the parts
     * must be hittable, breaking a leg must cost the boss 30 health, and the third leg to break must
     * drop the body.
     */
    private static void legs(GameTestHelper helper) {
        // Lays a 15 by 15 stone floor around the spawn point, so that the leg boxes that sit on
        // the floor have ground under them.
        for (int x = -7; x <= 7; x++) {
            for (int z = -7; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }

        StiltmotherEntity boss = helper.spawn(Stiltmother.STILTMOTHER.get(), new BlockPos(0, 1, 0));
        // With AI off the boss stays put, so the measured offsets and health changes come only
        // from the test's own actions.
        boss.setNoAi(true);
        ServerLevel level = helper.getLevel();

        // Give the boss a few ticks to place its part hitboxes before checking them.
        helper.runAfterDelay(5L, () -> {
            // The part array is expected to hold exactly 10 boxes; the indices used below (0, 2,
            // 5, 7) rely on that order.
            check(helper, boss.getParts().length == 10, "expected 10 hitboxes, got " + boss.getParts().length);

            for (PartEntity<?> p : boss.getParts()) {
                StiltmotherPart part = (StiltmotherPart) p;
                // Offsets are measured from the boss's position, so legs are checked by horizontal
                // reach and all other parts by height above the boss.
                Vec3 rel = part.position().subtract(boss.position());
                if (part.kind == StiltmotherPart.Kind.LEG) {
                    // Leg boxes sit on the floor, between 2.5 and 4.5 blocks out from the boss.
                    double out = rel.horizontalDistance();
                    check(helper, out > 2.5D && out < 4.5D, "leg " + part.leg + " box is " + out + " blocks out");
                    check(helper, Math.abs(rel.y) < 0.5D, "leg " + part.leg + " box is at height " + rel.y);
                    check(helper, part.isPickable(), "leg " + part.leg + " box should be hittable");
                } else {
                    check(helper, rel.y > 3.5D && rel.y < 4.6D, part.kind + " box is at height " + rel.y);
                }
            }

            // Only the part boxes take hits, never the boss's own box.
            check(helper, !boss.isPickable(), "the vanilla box must not be hittable");

            // A 50-damage hit breaks the leg and costs the boss 30 health.
            StiltmotherPart leg = (StiltmotherPart) boss.getParts()[2];
            float before = boss.getHealth();
            // hurtServer on the part must return true for an accepted hit, and the damage has to
            // reach the boss's health through the part.
            check(helper, leg.hurtServer(level, level.damageSources().generic(), 50.0F), "hit on leg 2 was ignored");
            float lost = before - boss.getHealth();
            check(helper, Math.abs(lost - 30.0F) < 0.01F, "boss lost " + lost + " health, expected 30");
            check(helper, boss.isLegBroken(2) && boss.brokenLegCount() == 1, "leg 2 should be broken");
            check(helper, !leg.isPickable(), "a broken leg's box must not be hittable");
            check(helper, boss.staggerPending && !boss.collapsePending, "first broken leg should stagger, not collapse");

            // The cooldown: a second hit right after the first is ignored.
            StiltmotherPart leg0 = (StiltmotherPart) boss.getParts()[0];
            // Leg 0 takes only 5 damage here. It is not expected to break, so the later count of
            // three comes from legs 2, 5 and 7.
            check(helper, leg0.hurtServer(level, level.damageSources().generic(), 5.0F), "first light hit on leg 0 was ignored");
            // The identical hit is sent in the same tick, so the only difference from the first
            // hit is time, and the false result can only come from the cooldown.
            check(helper, !leg0.hurtServer(level, level.damageSources().generic(), 5.0F),
                    "second hit on leg 0 should be on cooldown");

            // The third broken leg collapses the body.
            for (int i : new int[]{5, 7}) {
                // Legs 5 and 7 have not been hit before, so neither of these hits is blocked by
                // the cooldown.
                check(helper, boss.getParts()[i].hurtServer(level, level.damageSources().generic(), 50.0F),
                        "hit on leg " + i + " was ignored");
            }
            check(helper, boss.brokenLegCount() == 3, "expected 3 broken legs, got " + boss.brokenLegCount());
            check(helper, boss.collapsePending, "third broken leg should collapse the body");

            helper.succeed();
        });
    }

    /**
     * fail ends the test at the first false condition, so the checks after it never run.
     */
    private static void check(GameTestHelper helper, boolean ok, String message) {
        if (!ok) {
            helper.fail(message);
        }
    }
}
