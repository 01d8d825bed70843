/*
 * Registers five NeoForge game tests for the Hollow Twin boss and holds their bodies. Each test is
 * a function in the test-function registry, bound to one shared environment and the arena
 * structure. Each body lays a stone floor with an air pocket and spawns the twin at its centre. It
 * then schedules its checks with runAfterDelay or the polling helper waitFor, and ends in exactly
 * one fail or succeed. Calling register first runs the static block, so every function is queued
 * on FUNCTIONS before that register is attached to the mod bus.
 */
package dev.talvilor.hollowtwin;

import dev.talvilor.TalviLor;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HollowTwinTests {

    /**
     * Deferred register of test functions in the forsaken_bosses namespace; each entry supplies a
     * method reference taking the helper.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "forsaken_bosses");

    /**
     * Each id serves twice: its path names the registered function, and the full id names the test
     * and its function key. The key only resolves if TalviLor.id uses the same namespace as
     * FUNCTIONS.
     */
    private static final Identifier TOTEM = TalviLor.id("hollow_twin_totem");
    private static final Identifier REFLECT = TalviLor.id("hollow_twin_reflect");
    private static final Identifier BLOCKS = TalviLor.id("hollow_twin_blocks");
    private static final Identifier MACE = TalviLor.id("hollow_twin_mace");
    private static final Identifier CRYSTAL = TalviLor.id("hollow_twin_crystal");

    static {
        FUNCTIONS.register(TOTEM.getPath(), () -> HollowTwinTests::totem);
        FUNCTIONS.register(REFLECT.getPath(), () -> HollowTwinTests::reflect);
        FUNCTIONS.register(BLOCKS.getPath(), () -> HollowTwinTests::blocks);
        FUNCTIONS.register(MACE.getPath(), () -> HollowTwinTests::mace);
        FUNCTIONS.register(CRYSTAL.getPath(), () -> HollowTwinTests::crystal);
    }

    private HollowTwinTests() {
    }

    /**
     * Must be given the mod bus, since both the deferred register and the RegisterGameTestsEvent
     * listener live there.
     */
    static void register(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(RegisterGameTestsEvent.class, e -> {
            Holder<TestEnvironmentDefinition<?>> env =
                    e.registerEnvironment(TalviLor.id("hollow_twin"));
            // All five tests share the one environment, and each test's function key is built from
            // its own id. In the TestData, 100 is the tick budget, which covers the longest chain
            // here: 2 + 40 ticks in blocks.
            for (Identifier id : new Identifier[]{TOTEM, REFLECT, BLOCKS, MACE, CRYSTAL}) {
                e.registerTest(id, new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id),
                        new TestData(env, TalviLor.TEST_ARENA, 100, 0, true, Rotation.NONE)));
            }
        });
    }

    /**
     * Works in relative coordinates. It lays a 9x9 stone slab at y 0 from -4 to 4, then clears a
     * 7x7 pocket three blocks high above it. The outer ring at plus or minus 4 keeps whatever the
     * arena has above the floor.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                for (int y = 1; y <= 3; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            }
        }
    }

    /**
     * Turns off AI so the twin stays put and only the calls made by a test drive it. The mace and
     * crystal tests spawn their own twin because they need it to react.
     */
    private static HollowTwinEntity spawn(GameTestHelper helper) {
        floor(helper);
        HollowTwinEntity twin = helper.spawn(HollowTwin.HOLLOW_TWIN.get(), new BlockPos(0, 1, 0));
        twin.setNoAi(true);
        return twin;
    }

    /** Lethal damage in phase 1 leaves 1 health with the totem pending; in phase 2 the glinting sword is out and it dies. */
    private static void totem(GameTestHelper helper) {
        HollowTwinEntity twin = spawn(helper);
        ServerLevel level = helper.getLevel();

        helper.runAfterDelay(2L, () -> {
            // 1000 is far above any plausible health, so the hit is lethal unless the totem logic
            // intercepts it.
            twin.hurtServer(level, level.damageSources().generic(), 1000.0F);
            // Fails both when it died and when it kept more than 1 health, since the totem should
            // leave exactly 1.
            if (!twin.isAlive() || twin.getHealth() > 1.0F) {
                helper.fail("phase 1: lethal damage should leave 1 health, got " + twin.getHealth()
                        + " alive=" + twin.isAlive());
                return;
            }
            if (!twin.totemPending) {
                helper.fail("phase 1: the totem should be pending");
                return;
            }
            // Phase two is entered by direct call rather than waited for, so the test does not
            // depend on when the entity would switch on its own.
            twin.enterPhaseTwo(level);
            if (twin.getPhase() != 2) {
                helper.fail("enterPhaseTwo did not switch the phase");
                return;
            }
            if (!Boolean.TRUE.equals(twin.getMainHandItem().get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE))) {
                helper.fail("phase 2: the sword should glint");
                return;
            }
            // Refills health and clears hurt invulnerability so the second lethal hit is actually
            // applied and not ignored as a repeat hit.
            twin.setHealth(20.0F);
            twin.setInvulnerableTime(0);

            helper.runAfterDelay(12L, () -> {
                twin.hurtServer(level, level.damageSources().generic(), 1000.0F);
                if (!twin.isDeadOrDying()) {
                    helper.fail("phase 2: lethal damage should kill it");
                    return;
                }
                helper.succeed();
            });
        });
    }

    /** Shield up: incoming arrows vanish, and reflected ones are fired back. */
    private static void reflect(GameTestHelper helper) {
        HollowTwinEntity twin = spawn(helper);
        ServerLevel level = helper.getLevel();
        // The shield goes in the offhand and use starts at once. isBlocking is checked only after
        // the 10-tick wait.
        twin.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        twin.startUsingItem(InteractionHand.OFF_HAND);

        // The arrow starts 1.9 above the floor and 1.9 blocks along +z from the twin's centre at z
        // 0.5. That point is inside the cleared pocket, and facing it turns the shield toward the
        // shot.
        Vec3 from = helper.absoluteVec(new Vec3(0.5, 1.9, 2.4));
        twin.faceTowards(from);
        // Let the shield actually come up before the arrow flies.
        helper.runAfterDelay(10L, () -> {
            if (!twin.isBlocking()) {
                helper.fail("the shield should be raised");
                return;
            }
            float health = twin.getHealth();
            // The arrow has no owner, so any arrow later found with the twin as owner must be one
            // the twin fired.
            Arrow arrow = new Arrow(level, from.x, from.y, from.z, new ItemStack(Items.ARROW), null);
            // Aims from the start point at 60% of the twin's height. Speed is 1.6 and inaccuracy
            // 0, so the path is straight and repeatable.
            arrow.shoot(twin.getX() - from.x,
                    twin.getY(0.6) - from.y,
                    twin.getZ() - from.z,
                    1.6F, 0.0F);
            level.addFreshEntity(arrow);

            helper.runAfterDelay(8L, () -> {
                // Any health loss means the arrow got past the shield, whatever happened to it
                // afterwards.
                if (twin.getHealth() < health) {
                    helper.fail("the shield should block the arrow, health "
                            + health + " -> " + twin.getHealth());
                    return;
                }
                // The reflected arrow may have flown off, so the search covers 48 blocks around
                // the twin and matches on owner.
                AABB area = new AABB(twin.blockPosition()).inflate(48.0);
                boolean own = !level.getEntitiesOfClass(AbstractArrow.class, area,
                        a -> a.getOwner() == twin).isEmpty();
                // The incoming arrow is checked before the reflected one, and the failure text
                // records its offset, speed and the twin's pose to show why it survived.
                if (!arrow.isRemoved()) {
                    helper.fail("the incoming arrow should be gone; arrow at "
                            + arrow.position().subtract(twin.position())
                            + " moving " + arrow.getDeltaMovement()
                            + " blocking=" + twin.isBlocking()
                            + " yHead=" + twin.yHeadRot);
                } else if (!own) {
                    helper.fail("no reflected arrow found");
                } else {
                    helper.succeed();
                }
            });
        });
    }

    /** Temporary blocks fill air and vanish again, but never replace anything solid. */
    private static void blocks(GameTestHelper helper) {
        HollowTwinEntity twin = spawn(helper);
        ServerLevel level = helper.getLevel();
        // Relative (2,1,2) lies in the cleared pocket, and (-2,0,-2) is a stone block from floor.
        BlockPos air = helper.absolutePos(new BlockPos(2, 1, 2));   // free space
        BlockPos stone = helper.absolutePos(new BlockPos(-2, 0, -2)); // the floor

        helper.runAfterDelay(2L, () -> {
            // placeTemporary reports success as a boolean and takes 15 as its last argument. The
            // check 40 ticks later expects the block gone and the twin's list of temporary blocks
            // empty.
            if (!twin.placeTemporary(level, air, Blocks.COBBLESTONE.defaultBlockState(), 15)) {
                helper.fail("placing into air should work");
                return;
            }
            if (twin.placeTemporary(level, stone, Blocks.COBBLESTONE.defaultBlockState(), 15)) {
                helper.fail("it must not replace solid blocks");
                return;
            }
            // The return value is not trusted alone; the world is read back to confirm cobblestone
            // is really there.
            if (!level.getBlockState(air).is(Blocks.COBBLESTONE)) {
                helper.fail("the block was not placed");
                return;
            }
            helper.runAfterDelay(40L, () -> {
                if (!level.getBlockState(air).isAir()) {
                    helper.fail("the temporary block should be air again, is "
                            + level.getBlockState(air));
                    return;
                }
                if (twin.temporaryBlockCount() != 0) {
                    helper.fail("the block list should be empty");
                    return;
                }
                helper.succeed();
            });
        });
    }

    /** A mace smasher above it makes it raise its shield; the parried smasher loses its fall and is noted for a counter-attack. */
    private static void mace(GameTestHelper helper) {
        // AI stays on here, because the twin must choose the BLOCK action by itself. The smasher
        // hangs five blocks above and one block aside, with AI off so it does not move.
        floor(helper);
        HollowTwinEntity twin = helper.spawn(HollowTwin.HOLLOW_TWIN.get(), new BlockPos(0, 1, 0));
        ServerLevel level = helper.getLevel();
        Zombie smasher = helper.spawn(EntityTypes.ZOMBIE, new BlockPos(1, 6, 0));
        smasher.setNoAi(true);
        smasher.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.MACE));

        helper.runAfterDelay(1L, () -> twin.setTarget(smasher));
        // Polls every tick for up to 20 ticks until both the mace-guard flag and the BLOCK action
        // are set.
        waitFor(helper, 1, 20, () -> twin.maceGuard && twin.getAction() == MirrorFigure.Action.BLOCK,
                "it did not raise its shield against a mace above it (action " + twin.getAction() + ")", () -> {
                    float health = twin.getHealth();
                    // A fall distance of 6 makes the attack look like a falling smash. After the
                    // hit, the test expects that distance reset to 0 or below.
                    smasher.fallDistance = 6.0;
                    // hurtServer returns whether damage was taken, so both a true result and any
                    // drop in health count as the smash getting through.
                    boolean hurt = twin.hurtServer(level, level.damageSources().mobAttack(smasher), 40.0F);
                    if (hurt || twin.getHealth() < health) {
                        helper.fail("the smash should bounce off the shield");
                        return;
                    }
                    if (smasher.fallDistance > 0.0) {
                        helper.fail("the parried smasher should lose its fall");
                        return;
                    }
                    if (!twin.maceParried) {
                        helper.fail("a parry should be noted for the counter-attack");
                        return;
                    }
                    helper.succeed();
                });
    }

    /** A crystal placed nearby makes it throw an ender pearl and leap away. */
    private static void crystal(GameTestHelper helper) {
        floor(helper);
        HollowTwinEntity twin = helper.spawn(HollowTwin.HOLLOW_TWIN.get(), new BlockPos(0, 1, 0));
        ServerLevel level = helper.getLevel();
        // The bait stands inside the pocket at (3,1,3) and gives the twin a target, so it is in a
        // fighting state when the crystal appears.
        Zombie bait = helper.spawn(EntityTypes.ZOMBIE, new BlockPos(3, 1, 3));
        bait.setNoAi(true);

        helper.runAfterDelay(1L, () -> twin.setTarget(bait));
        // The crystal is made in a later scheduled task, so an AtomicReference carries it to the
        // success callback, where a plain local could not be assigned.
        AtomicReference<EndCrystal> placed = new AtomicReference<>();
        helper.runAfterDelay(5L, () -> {
            // The crystal stands two blocks west of the twin's centre, on the floor, inside the
            // pocket.
            Vec3 at = helper.absoluteVec(new Vec3(-1.5, 1.0, 0.5));
            EndCrystal crystal = new EndCrystal(level, at.x, at.y, at.z);
            crystal.setShowBottom(false);
            level.addFreshEntity(crystal);
            placed.set(crystal);
        });
        // Polling starts at tick 1 and lasts 8 ticks, while the crystal appears at tick 5. That
        // leaves only a few checks after placement to find a pearl owned by the twin within 16
        // blocks.
        waitFor(helper, 1, 8, () -> !level.getEntitiesOfClass(ThrownEnderpearl.class,
                        twin.getBoundingBox().inflate(16.0), p -> p.getOwner() == twin).isEmpty(),
                "no pearl within two ticks of the crystal being placed (action "
                        + twin.getAction() + ")", () -> {
                    // The crystal is discarded whatever the outcome, so it does not stay behind in
                    // the arena.
                    if (placed.get() != null) {
                        placed.get().discard();
                    }
                    // A positive crystalDodgeTicks counter is the sign that the leap away is under
                    // way.
                    if (twin.crystalDodgeTicks <= 0) {
                        helper.fail("it should be leaping away from the crystal");
                        return;
                    }
                    helper.succeed();
                });
    }

    /** Checks the condition every step ticks and runs then once it holds, failing once max ticks are used up. */
    private static void waitFor(GameTestHelper helper, int step, int max,
                                BooleanSupplier condition,
                                String failure, Runnable then) {
        // Each check schedules the next one, not a loop, so the server keeps ticking between
        // checks. With step 1 and max 20, the condition is tested at most 20 times, and it fails
        // when the 20th test still sees it false, because 1 - 1 is 0.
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
