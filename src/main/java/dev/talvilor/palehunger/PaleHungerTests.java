/*
 * Registers six game tests for the Pale Hunger boss and its antler item, each run inside a small
 * arena with barrier walls. register attaches the deferred function registry to the mod bus and,
 * when RegisterGameTestsEvent fires, registers one shared environment plus a
 * FunctionGameTestInstance per identifier that points at the function of the same name. Each test
 * builds the arena, spawns what it needs, and waits a couple of ticks. It then either calls the
 * boss or item directly or polls for an action through waitFor, and ends with succeed or fail.
 */
package dev.talvilor.palehunger;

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
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.ItemEntity;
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

/** Game tests for Pale Hunger: each phase's damage rule, the bait, the mace toss, the crystal panic, the famine, and the antler's fog. */
public final class PaleHungerTests {

    /**
     * Holds the test functions in the mod namespace; the static block below fills it and register
     * hooks it to the bus.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "forsaken_bosses");

    /**
     * Each identifier is used twice: its path names the function entry, and the full id builds the
     * ResourceKey in register, so both uses must resolve to the same entry.
     */
    private static final Identifier PHASE = TalviLor.id("pale_hunger_phase");
    private static final Identifier BAIT = TalviLor.id("pale_hunger_bait");
    private static final Identifier MACE = TalviLor.id("pale_hunger_mace");
    private static final Identifier POWDER = TalviLor.id("pale_hunger_powder");
    private static final Identifier FAMINE = TalviLor.id("pale_hunger_famine");
    private static final Identifier ANTLER = TalviLor.id("pale_antler_ambush");

    private PaleHungerTests() {
    }

    static {
        // Runs in the static initializer, so every entry exists before register hands FUNCTIONS to
        // the bus.
        FUNCTIONS.register(PHASE.getPath(), () -> PaleHungerTests::phase);
        FUNCTIONS.register(BAIT.getPath(), () -> PaleHungerTests::bait);
        FUNCTIONS.register(MACE.getPath(), () -> PaleHungerTests::mace);
        FUNCTIONS.register(POWDER.getPath(), () -> PaleHungerTests::powder);
        FUNCTIONS.register(FAMINE.getPath(), () -> PaleHungerTests::famine);
        FUNCTIONS.register(ANTLER.getPath(), () -> PaleHungerTests::antler);
    }

    /**
     * Call once with the mod bus; without the listener the functions exist but no test is
     * registered to run them.
     */
    static void register(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(RegisterGameTestsEvent.class, e -> {
            Holder<TestEnvironmentDefinition<?>> env = e.registerEnvironment(
                    TalviLor.id("pale_hunger"));
            // All six tests share the one environment and the TEST_ARENA structure; a new test
            // needs its identifier here and an entry in the static block.
            for (Identifier id : new Identifier[] {PHASE, BAIT, MACE, POWDER, FAMINE, ANTLER}) {
                e.registerTest(id, new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id),
                        new TestData(env, TalviLor.TEST_ARENA, 300, 0, true, Rotation.NONE)));
            }
        });
    }

    /** Barrier walls so the hunger cannot wander off into whatever is around the test. */
    private static void arena(GameTestHelper helper) {
        // Keep the chunks around the arena loaded.
        for (int cx = -8; cx <= 8; cx += 4) {
            // Steps of 4 from -8 to 8 give a 5 by 5 grid of sample points, and shifting by 4 turns
            // each block coordinate into a chunk coordinate.
            for (int cz = -8; cz <= 8; cz += 4) {
                BlockPos p = helper.absolutePos(new BlockPos(cx, 0, cz));
                helper.getLevel().setChunkForced(p.getX() >> 4, p.getZ() >> 4, true);
            }
        }
        // Clears a 13 by 13 area with a stone floor at y 0 and air up to y 10, so leftovers from
        // an earlier run cannot block or support anything.
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                for (int y = 1; y <= 10; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            }
        }
        // Barrier walls on all four sides, no roof.
        for (int i = -7; i <= 7; i++) {
            // The walls stand at plus or minus 7, one block outside the plus or minus 6 floor, and
            // cover the same heights 1 to 10 as the cleared air.
            for (int y = 1; y <= 10; y++) {
                helper.setBlock(new BlockPos(i, y, -7), Blocks.BARRIER);
                helper.setBlock(new BlockPos(i, y, 7), Blocks.BARRIER);
                helper.setBlock(new BlockPos(-7, y, i), Blocks.BARRIER);
                helper.setBlock(new BlockPos(7, y, i), Blocks.BARRIER);
            }
        }
    }

    /**
     * Always rebuilds the arena before spawning at the floor centre; with ai false the boss stays
     * still and the test drives it by direct calls.
     */
    private static PaleHungerEntity spawn(GameTestHelper helper, boolean ai) {
        arena(helper);
        PaleHungerEntity hunger = (PaleHungerEntity) helper.spawn(PaleHunger.PALE_HUNGER.get(),
                new BlockPos(0, 1, 0));
        hunger.setNoAi(!ai);
        return hunger;
    }

    /** A still dummy with 1000 health, so a hit is exactly accounted for. */
    private static Husk dummy(GameTestHelper helper, BlockPos pos) {
        Husk husk = helper.spawn(EntityTypes.HUSK, pos);
        husk.setNoAi(true);
        // The base maximum is raised before setHealth because health is clamped to the maximum, so
        // the order matters.
        husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        husk.setHealth(1000);
        return husk;
    }

    private static void phase(GameTestHelper helper) {
        PaleHungerEntity hunger = spawn(helper, false);
        ServerLevel level = helper.getLevel();
        helper.runAfterDelay(2, () -> {
            // A 10000 hit must stop at exactly half of max health, within 0.01, and leave
            // phaseShiftPending set instead of killing it.
            hunger.hurtServer(level, level.damageSources().generic(), 10000);
            if (!hunger.isAlive()) {
                helper.fail("one hit killed it in phase 1");
            } else if (Math.abs(hunger.getHealth() - hunger.getMaxHealth() * 0.5F) > 0.01F) {
                helper.fail("health " + hunger.getHealth() + ", expected half");
            } else if (!hunger.phaseShiftPending) {
                helper.fail("the phase change should be pending");
            } else {
                // With AI off nothing else triggers the shift, so the test calls enterPhaseTwo
                // itself.
                hunger.enterPhaseTwo(level);
                // Clear the invulnerability window so the next hit counts.
                hunger.damageCooldownTime = 0;
                float before = hunger.getHealth();
                // The arrow only serves as the damage source and is never added to the level.
                Arrow arrow = new Arrow(EntityTypes.ARROW, level);
                hunger.hurtServer(level, level.damageSources().arrow(arrow, null), 20);
                float afterArrow = hunger.getHealth();
                // Reset again so the generic hit is not swallowed by a cooldown from the arrow;
                // hurtServer's boolean result shows whether the hit counted.
                hunger.damageCooldownTime = 0;
                if (afterArrow < before) {
                    helper.fail("phase 2 should take no projectile damage");
                } else if (!hunger.hurtServer(level, level.damageSources().generic(), 5)) {
                    helper.fail("melee/other damage should still hurt in phase 2");
                } else {
                    helper.succeed();
                }
            }
        });
    }

    private static void bait(GameTestHelper helper) {
        PaleHungerEntity hunger = spawn(helper, true);
        ServerLevel level = helper.getLevel();
        helper.runAfterDelay(2, () -> {
            // Drop the beef a few blocks to its side.
            Vec3 p = helper.absoluteVec(new Vec3(4.5, 1.2, 0.5));
            // Three beef land 4 blocks along x from the boss; feeding must also remove the item
            // entity, and the check below tests for that.
            ItemEntity beef = new ItemEntity(level, p.x, p.y, p.z, new ItemStack(Items.BEEF, 3));
            level.addFreshEntity(beef);
            // Polls every 2 ticks for up to 120 ticks.
            waitFor(helper, 2, 120, () -> hunger.getAction() == PaleHungerEntity.Action.FEED,
                    "it never went for the meat", () -> {
                if (beef.isAlive()) {
                    helper.fail("it is feeding but the beef is still there");
                    return;
                }
                float before = hunger.getHealth();
                hunger.hurtServer(level, level.damageSources().generic(), 10);
                float lost = before - hunger.getHealth();
                // A 10 hit must remove at least 14.9, a one and a half multiplier while feeding,
                // with a small float margin.
                if (lost < 14.9F) {
                    helper.fail("feeding it should take 15 from a 10 hit, took " + lost);
                } else {
                    helper.succeed();
                }
            });
        });
    }

    private static void mace(GameTestHelper helper) {
        PaleHungerEntity hunger = spawn(helper, true);
        Husk smasher = dummy(helper, new BlockPos(1, 1, 0));
        smasher.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.MACE));
        helper.runAfterDelay(2, () -> {
            hunger.setTarget(smasher);
            // Put the smasher above it, falling as in a mace smash.
            smasher.setPos(smasher.getX(), hunger.getY() + 7, smasher.getZ());
            smasher.setDeltaMovement(0, -0.6, 0);
            smasher.fallDistance = 8;
        });
        // Scheduled outside the delayed setup, so polling starts at tick 1 and covers ticks 1 to
        // 20 around the setup at tick 2.
        waitFor(helper, 1, 20, () -> hunger.getAction() == PaleHungerEntity.Action.TOSS,
                "the smasher above it was not tossed", () -> {
            // The toss must clear the fall, leaving fallDistance at 0.5 or less, and must also
            // deal some damage.
            if (smasher.fallDistance > 0.5) {
                helper.fail("tossed, but the fall distance is still " + smasher.fallDistance);
            } else if (smasher.getHealth() >= 1000) {
                helper.fail("the antlers should hurt the smasher a little");
            } else {
                helper.succeed();
            }
        });
    }

    private static void powder(GameTestHelper helper) {
        PaleHungerEntity hunger = spawn(helper, true);
        ServerLevel level = helper.getLevel();
        helper.runAfterDelay(2, () -> {
            Vec3 p = helper.absoluteVec(new Vec3(2.5, 1, 2.5));
            // The crystal sits 2 blocks along both x and z from the boss, and the boss must reach
            // LEAP within 10 ticks, checked every tick.
            level.addFreshEntity(new EndCrystal(level, p.x, p.y, p.z));
            waitFor(helper, 1, 10, () -> hunger.getAction() == PaleHungerEntity.Action.LEAP,
                    "it did not leap away from the crystal", helper::succeed);
        });
    }

    private static void famine(GameTestHelper helper) {
        PaleHungerEntity hunger = spawn(helper, false);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Four blocks along x from the frozen boss; starve is called directly, and only the Hunger
        // effect is checked.
        player.setPos(hunger.getX() + 4, hunger.getY(), hunger.getZ());
        helper.runAfterDelay(2, () -> {
            float before = player.getFoodData().getSaturationLevel() + player.getFoodData().getFoodLevel();
            hunger.starve(player);
            if (!player.hasEffect(MobEffects.HUNGER)) {
                helper.fail("no Hunger effect from the Famine");
            } else {
                helper.succeed();
            }
        });
    }

    private static void antler(GameTestHelper helper) {
        // The antler test builds only the arena and spawns no boss.
        arena(helper);
        ServerLevel level = helper.getLevel();
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack antler = new ItemStack(PaleHunger.PALE_ANTLER.get());
        player.setItemSlot(EquipmentSlot.MAINHAND, antler);
        // An exact target: no armor, so the ambush's arithmetic is fully visible.
        Husk husk = dummy(helper, new BlockPos(2, 1, 0));
        husk.getAttribute(Attributes.ARMOR).setBaseValue(0);
        helper.runAfterDelay(2, () -> {
            // The fog must mark the player as stalking and grant Invisibility before any hit.
            PaleAntlerItem.stalk(level, player, antler);
            if (!PaleAntlerItem.isStalking(player) || !player.hasEffect(MobEffects.INVISIBILITY)) {
                helper.fail("the stalk should make you invisible");
                return;
            }
            // With armor 0 a 5 hit under the ambush shows the full sum: 5 doubled is 10, plus 6
            // gives 16, accepted within 0.5.
            husk.hurtServer(level, level.damageSources().playerAttack(player), 5);
            float ambush = 1000 - husk.getHealth();
            if (Math.abs(ambush - 16) > 0.5F) {
                helper.fail("the ambush should deal 5 * 2 + 6 = 16, dealt " + ambush);
                return;
            }
            // The ambush hit must also end stalking, so the next hit is not boosted.
            if (PaleAntlerItem.isStalking(player)) {
                helper.fail("the ambush should end the fog");
                return;
            }
            // Waits 12 ticks, past the husk's post-hit immunity, so the second 5 hit lands in full
            // and must remove 5 within 0.5.
            helper.runAfterDelay(12, () -> {
                float before = husk.getHealth();
                husk.hurtServer(level, level.damageSources().playerAttack(player), 5);
                if (Math.abs(before - husk.getHealth() - 5) > 0.5F) {
                    helper.fail("the second hit should be normal");
                } else {
                    helper.succeed();
                }
            });
        });
    }

    /**
     * Schedules one check step ticks ahead and recurses with max reduced by step until the
     * condition holds or the budget is spent. The condition is checked before the budget, so the
     * last check can still pass. With step 2 and max 120 it checks at 2, 4 and so on up to 120,
     * sixty checks, and fails after the check where max is 2.
     */
    private static void waitFor(GameTestHelper helper, int step, int max, BooleanSupplier condition,
            String failure, Runnable then) {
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
