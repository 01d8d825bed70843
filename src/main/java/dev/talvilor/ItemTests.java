/*
 * Registers seven game tests, one per boss weapon action, and builds each test's world by hand.
 * Each id is registered twice: as a test function in the static block, and as a test with its own
 * environment when RegisterGameTestsEvent fires. Every test lays a walled stone arena, places a
 * survival mock player at the arena centre aimed at a chosen point, and spawns frozen 1000-health
 * husks as targets. It then calls the weapon's static action or the item's use hooks directly,
 * usually after a short delay, and checks health, entities, cooldowns, effects or blocks before
 * succeeding.
 */
package dev.talvilor;

import dev.talvilor.condor.Condor;
import dev.talvilor.condor.CondorPinionItem;
import dev.talvilor.frostlord.FrostLord;
import dev.talvilor.frostlord.FrostLordEntity;
import dev.talvilor.frostlord.FrostSpike;
import dev.talvilor.frostlord.HeartOfWinterItem;
import dev.talvilor.frostlord.IceTomb;
import dev.talvilor.hollowtwin.HollowMirrorItem;
import dev.talvilor.hollowtwin.MirrorEcho;
import dev.talvilor.kraken.Kraken;
import dev.talvilor.stiltmother.SilkLine;
import dev.talvilor.stiltmother.SpinneretItem;
import dev.talvilor.stiltmother.Stiltmother;
import dev.talvilor.undermaw.Undermaw;

import java.util.List;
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
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * One test per boss weapon, exercised with a mock player facing a husk dummy.
 */
public final class ItemTests {
    /**
     * Test-function registry for the mod's namespace; each entry supplies the
     * Consumer<GameTestHelper> that runs one test.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "forsaken_bosses");

    /**
     * Each id's path is both the function key registered below and the test id in register, so the
     * two registrations find each other.
     */
    private static final Identifier RIME = TalviLor.id("item_rime_line");
    private static final Identifier GRASP = TalviLor.id("item_winter_grasp");
    private static final Identifier ECHO = TalviLor.id("item_hollow_echo");
    private static final Identifier PLUNGE = TalviLor.id("item_condor_plunge");
    private static final Identifier TIRED = TalviLor.id("item_condor_tired");
    private static final Identifier SIPHON = TalviLor.id("item_siphon_lava");
    private static final Identifier SILK = TalviLor.id("item_silk_line");

    static {
        // Runs in the static initializer, so every function is queued before register hands
        // FUNCTIONS to the mod bus.
        FUNCTIONS.register(RIME.getPath(), () -> ItemTests::rimeLine);
        FUNCTIONS.register(GRASP.getPath(), () -> ItemTests::grasp);
        FUNCTIONS.register(ECHO.getPath(), () -> ItemTests::echo);
        FUNCTIONS.register(PLUNGE.getPath(), () -> ItemTests::plunge);
        FUNCTIONS.register(TIRED.getPath(), () -> ItemTests::tired);
        FUNCTIONS.register(SIPHON.getPath(), () -> ItemTests::siphon);
        FUNCTIONS.register(SILK.getPath(), () -> ItemTests::silk);
    }

    private ItemTests() {}

    /**
     * Attaches the queued functions to the mod bus, then adds the tests once the game asks for
     * them; call it once, while the mod bus is still being set up.
     */
    static void register(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(RegisterGameTestsEvent.class, e -> {
            for (Identifier id : new Identifier[]
                    {RIME, GRASP, ECHO, PLUNGE, TIRED, SIPHON, SILK}) {
                // Each test gets its own environment, named by prefixing "items_" to the test's
                // path, e.g. items_item_rime_line.
                Holder<TestEnvironmentDefinition<?>> env =
                        e.registerEnvironment(TalviLor.id("items_" + id.getPath()));
                // The function key is built from the same id as the test, and every item test
                // shares the same TestData settings and the arena structure.
                e.registerTest(id, new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id),
                        new TestData(env, Level.OVERWORLD, TalviLor.TEST_ARENA,
                                200, 0, true, Rotation.NONE, false, 1, 1, true, 0)));
            }
        });
    }

    /** A 13x13 slab to stand and fight on: stone floor, air above, walls. */
    private static void arena(GameTestHelper helper) {
        // Keep the chunks around the arena loaded.
        for (int x = -8; x <= 8; x += 4) {
            // Samples every 4 blocks from -8 to 8 on both axes, a 5x5 grid reaching past the walls
            // at ±7, so each chunk the arena touches is forced.
            for (int z = -8; z <= 8; z += 4) {
                BlockPos p = helper.absolutePos(new BlockPos(x, 0, z));
                // Shifting right by 4 floor-divides a block coordinate by 16, giving its chunk;
                // e.g. absolute x = -3 gives chunk -1. Repeated chunks are simply forced again.
                helper.getLevel().setChunkForced(p.getX() >> 4, p.getZ() >> 4, true);
            }
        }
        // Floor of stone at y 0 over x and z from -6 to 6, with ten blocks of air above, so
        // leftover structure blocks can't block shots or movement.
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                for (int y = 1; y <= 10; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            }
        }
        // A barrier ring one block outside the floor, from y -1 to 10, corners included because i
        // runs over -7..7. The rime test counts spikes beyond it and the silk test aims at it.
        for (int i = -7; i <= 7; i++) {
            for (int y = -1; y <= 10; y++) {
                helper.setBlock(new BlockPos(i, y, -7), Blocks.BARRIER);
                helper.setBlock(new BlockPos(i, y, 7), Blocks.BARRIER);
                helper.setBlock(new BlockPos(-7, y, i), Blocks.BARRIER);
                helper.setBlock(new BlockPos(7, y, i), Blocks.BARRIER);
            }
        }
    }

    /** A survival mock player standing at (0.5, 1, 0.5) and looking at the given relative point. */
    private static Player player(GameTestHelper helper, double x, double y, double z) {
        // Survival mode, so the weapon code sees a normal player rather than a creative one.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        Vec3 at = helper.absoluteVec(new Vec3(0.5, 1, 0.5));
        // Aim from the eyes of the player at its real standing spot.
        Vec3 look = helper.absoluteVec(new Vec3(x, y, z))
                .subtract(at.add(0, player.getEyeHeight(), 0));
        // Yaw follows the game's convention of atan2(-dx, dz), converted from radians to degrees.
        // A target straight along +x (dx 5, dz 0) gives -90.
        float yaw = (float) (Mth.atan2(-look.x, look.z) * 57.2957763671875);
        // Pitch is negative when the target is above the eyes and positive below. A target at y
        // 1.5 sits below eye level, so the player looks slightly down.
        float pitch = (float) (-Mth.atan2(look.y,
                Math.sqrt(look.x * look.x + look.z * look.z)) * 57.2957763671875);
        // Yaw and pitch are computed from the eye position but applied with the feet at the
        // standing spot.
        player.snapTo(at.x, at.y, at.z, yaw, pitch);
        // The head yaw is set separately so the head faces the same way as the body rotation just
        // snapped.
        player.setYHeadRot(yaw);
        return player;
    }

    /** A still husk with 1000 health to take the hits. */
    private static Husk dummy(GameTestHelper helper, BlockPos pos) {
        Husk husk = helper.spawn(EntityTypes.HUSK, pos);
        // Without AI the husk stays where it was placed and doesn't move during the test.
        husk.setNoAi(true);
        // The max health is raised first because setHealth is clamped to the max health, so
        // setHealth(1000) alone would stop at the husk's normal maximum.
        husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        husk.setHealth(1000);
        return husk;
    }

    private static void rimeLine(GameTestHelper helper) {
        arena(helper);
        Husk husk = dummy(helper, new BlockPos(5, 1, 0));
        Player player = player(helper, 5.5, 1.5, 0.5);
        // Fired at tick 0 straight along +x, toward the husk 5 blocks ahead and the wall at x 7
        // behind it.
        HeartOfWinterItem.rimeLine(helper.getLevel(), player,
                new ItemStack(FrostLord.HEART_OF_WINTER.get()));
        // One-element array so the delayed lambda can store the count that the final check reads.
        int[] beyond = new int[1];
        // Positions recorded along the way, for the failure message.
        StringBuilder seen = new StringBuilder();
        // The husk's relative position at tick 1, kept only for the failure message.
        helper.runAfterDelay(1, () -> seen.append(" at 1: husk ")
                .append(helper.relativeVec(husk.position())));
        helper.runAfterDelay(11, () -> seen.append(", at 11: husk ")
                .append(helper.relativeVec(husk.position())).append(" spikes ")
                .append(helper.getLevel().getEntitiesOfClass(FrostSpike.class,
                        new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(9)).stream()
                        .map(s -> String.format("%.1f/%.1f/%d",
                                helper.relativeVec(s.position()).x,
                                helper.relativeVec(s.position()).y, s.tickCount))
                        .toList()));
        // The block box at (7,-3,-2) grown by (12,8,4) covers x 7 to 20, y -3 to 6 and z -2 to 3:
        // the wall and the space past it along the line. Any spike there at tick 12 counts.
        helper.runAfterDelay(12, () -> beyond[0] = helper.getLevel().getEntitiesOfClass(
                FrostSpike.class, new AABB(helper.absolutePos(new BlockPos(7, -3, -2)))
                        .expandTowards(12, 8, 4)).size());
        // Judged at tick 30. The husk must have lost at least 8 of its 1000 health.
        helper.runAfterDelay(30, () -> {
            float lost = 1000f - husk.getHealth();
            if (beyond[0] > 0) {
                helper.fail(beyond[0] + " spikes went on through the wall");
            }
            if (lost < 8f) {
                helper.fail("the spike line did not hit the husk 5 blocks ahead (lost "
                        + lost + ", removed " + husk.isRemoved() + seen + ")");
            }
            helper.succeed();
        });
    }

    /**
     * Checks that the grasp entombs every nearby husk, whether or not it is aimed at, but never
     * the Frost Lord.
     */
    private static void grasp(GameTestHelper helper) {
        arena(helper);
        ServerLevel level = helper.getLevel();
        Husk a = dummy(helper, new BlockPos(3, 1, 0));
        // This husk stands off the aim line, behind and to the side, so catching it shows the
        // grasp is not limited to the aimed target.
        Husk b = dummy(helper, new BlockPos(-3, 1, -3));
        // The boss stands inside the same 8-block search box and has AI off, so it stays a
        // candidate for entombing.
        FrostLordEntity lord = helper.spawn(FrostLord.FROST_LORD.get(), new BlockPos(0, 1, 4));
        lord.setNoAi(true);
        Player player = player(helper, 3.5, 1.5, 0.5);
        helper.runAfterDelay(2, () ->
                HeartOfWinterItem.grasp(level, player,
                        new ItemStack(FrostLord.HEART_OF_WINTER.get())));
        // Eight ticks after the grasp, every tomb within 8 blocks of the origin is examined.
        helper.runAfterDelay(10, () -> {
            List<IceTomb> all = level.getEntitiesOfClass(IceTomb.class,
                    new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(8));
            if (all.stream().anyMatch(t -> t.victim() == lord)) {
                helper.fail("the boss was entombed");
            }
            IceTomb tomb = all.stream().filter(t -> t.victim() == a).findFirst().orElse(null);
            // Both husks must have a tomb. The first husk's tomb is kept for the blow below.
            if (tomb == null || all.stream().noneMatch(t -> t.victim() == b)) {
                helper.fail("not every husk is in a tomb");
                return;
            }
            // A player's blow on the tomb must reach the husk inside harder than 6.
            float before = a.getHealth();
            // Reset to zero so the blow below is measured with no damage cooldown pending on the
            // husk.
            a.damageCooldownTime = 0;
            // The player strikes the tomb, not the husk, for 6 damage.
            tomb.hurtServer(level, player.damageSources().playerAttack(player), 6);
            float lost = before - a.getHealth();
            // The message expects 6 x 1.5 = 9 to reach the husk. The check demands at least 7,
            // more than the raw 6.
            if (lost < 7f) {
                helper.fail("the blow did not go through the ice harder (lost "
                        + lost + " of 6 x 1.5; removed=" + a.isRemoved()
                        + " alive=" + a.isAlive()
                        + " difficulty=" + level.getDifficulty()
                        + " invulnerable=" + a.isInvulnerable()
                        + " cooldown=" + a.damageCooldownTime
                        + " lastHurt=" + a.getLastHurtByMob() + ")");
                return;
            }
            helper.succeed();
        });
    }

    private static void echo(GameTestHelper helper) {
        arena(helper);
        Husk husk = dummy(helper, new BlockPos(4, 1, 0));
        Player player = player(helper, 4.5, 1.5, 0.5);
        husk.setTarget(player);
        // Runs at tick 0 with no delay; every check below reads state right after the summon.
        MirrorEcho echo = HollowMirrorItem.summon(helper.getLevel(), player);
        if (echo == null) {
            helper.fail("no echo");
            return;
        }
        if (!echo.isFriendly()) {
            helper.fail("the echo is not friendly");
        }
        // The auger's max damage must equal the configured durability, so a changed config value
        // shows up on a fresh stack.
        if (new ItemStack(Undermaw.WYRMFANG_AUGER.get()).getMaxDamage()
                != TalviLorConfig.AUGER_DURABILITY.getAsInt()) {
            helper.fail("auger durability ignores the config");
        }
        // Maximum health must match the config within 0.01, and the echo must start at full
        // health.
        if (Math.abs(echo.getMaxHealth() - TalviLorConfig.ECHO_HEALTH.getAsDouble()) > 0.01
                || echo.getHealth() < echo.getMaxHealth() - 0.01f) {
            helper.fail("echo health " + echo.getHealth() + "/" + echo.getMaxHealth());
        }
        if (echo.getAttributeValue(Attributes.ARMOR) < 10.0) {
            helper.fail("echo armour " + echo.getAttributeValue(Attributes.ARMOR));
        }
        // The husk was set to target the player above, so after the summon it must have switched
        // to the echo.
        if (husk.getTarget() != echo) {
            helper.fail("the husk still hunts the player");
        }
        helper.succeed();
    }

    private static void plunge(GameTestHelper helper) {
        arena(helper);
        Husk near = dummy(helper, new BlockPos(2, 1, 0));
        Husk far = dummy(helper, new BlockPos(0, 1, 6));
        // Aimed at the near husk's feet, 2 blocks along +x.
        Player player = player(helper, 2.5, 1, 0.5);
        helper.runAfterDelay(2, () -> {
            CondorPinionItem.plunge(helper.getLevel(), player,
                    new ItemStack(Condor.CONDOR_PINION.get()), 2.0);
            // Above 994 means less than 6 damage, which counts as no real hit.
            if (near.getHealth() > 994f) {
                helper.fail("the plunge did not hurt the husk next to it ("
                        + near.getHealth() + ")");
            }
            // The near husk must be moving upward right after the plunge.
            if (near.getDeltaMovement().y <= 0) {
                helper.fail("the husk was not thrown up");
            }
            if (far.getHealth() < 1000f) {
                helper.fail("the plunge reached 6 blocks");
            }
            helper.succeed();
        });
    }

    private static void tired(GameTestHelper helper) {
        arena(helper);
        Player player = player(helper, 4.5, 6, 0.5);
        Vec3 high = helper.absoluteVec(new Vec3(0.5, 6, 0.5));
        // Lifted to 6 blocks above the floor with pitch 0, so the flight starts in open air.
        player.snapTo(high.x, high.y, high.z, player.getYRot(), 0);
        ItemStack stack = new ItemStack(Condor.CONDOR_PINION.get());
        helper.runAfterDelay(2, () -> {
            // The last onUseTick argument is the remaining use time, so duration minus n means n
            // ticks of use. With a flight of 100, the first call is at 70 ticks, 30 short of the
            // limit, and the second is at exactly 100.
            int duration = stack.getItem().getUseDuration(stack, player);
            stack.getItem().onUseTick(helper.getLevel(), player, stack,
                    duration - (TalviLorConfig.PINION_FLIGHT.getAsInt() - 30));
            if (player.getCooldowns().isOnCooldown(stack)) {
                helper.fail("the wings tired too early");
            }
            stack.getItem().onUseTick(helper.getLevel(), player, stack,
                    duration - TalviLorConfig.PINION_FLIGHT.getAsInt());
            // At the full flight length the item must go on cooldown and the player must get Slow
            // Falling.
            if (!player.getCooldowns().isOnCooldown(stack)) {
                helper.fail("no rest after a full flight");
            }
            if (!player.hasEffect(MobEffects.SLOW_FALLING)) {
                helper.fail("no drifting down after the wings folded");
            }
            helper.succeed();
        });
    }

    private static void siphon(GameTestHelper helper) {
        arena(helper);
        // The block 4 blocks along +x, at the player's feet level.
        BlockPos lava = new BlockPos(4, 1, 0);
        // The player looks straight at the lava block.
        Player player = player(helper, 4.5, 1.6, 0.5);
        helper.runAfterDelay(2, () -> {
            // The lava is placed only after the delay, at tick 2, just before the siphon is used.
            helper.setBlock(lava, Blocks.LAVA);
            ItemStack stack = new ItemStack(Kraken.KRAKEN_SIPHON.get());
            // Remaining time of duration minus 4 means 4 ticks of use. After that single tick, the
            // lava block must already be obsidian.
            stack.getItem().onUseTick(helper.getLevel(), player, stack,
                    stack.getItem().getUseDuration(stack, player) - 4);
            helper.assertBlockPresent(Blocks.OBSIDIAN, lava);
            helper.succeed();
        });
    }

    private static void silk(GameTestHelper helper) {
        arena(helper);
        ServerLevel level = helper.getLevel();
        // One player aims at the open sky, the other at the barrier wall.
        Player missing = player(helper, 0.5, 60, 0.51);
        missing.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(Stiltmother.SPINNERET.get()));
        // Aims at x 6.9, so the ray continues into the barrier wall that starts at x 7.
        Player hitting = player(helper, 6.9, 2.5, 0.5);
        hitting.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(Stiltmother.SPINNERET.get()));
        helper.runAfterDelay(2, () -> {
            ((SpinneretItem) Stiltmother.SPINNERET.get()).use(level, missing, InteractionHand.MAIN_HAND);
            ((SpinneretItem) Stiltmother.SPINNERET.get()).use(level, hitting, InteractionHand.MAIN_HAND);
            // Silk lines are searched within 40 blocks of the origin, far enough to catch an
            // unanchored thread sent toward the sky.
            List<SilkLine> lines = level.getEntitiesOfClass(SilkLine.class,
                    new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(40));
            // At least one thread must be unanchored (the miss) and at least one anchored (the
            // hit).
            if (lines.stream().noneMatch(l -> !l.anchored())) {
                helper.fail("a miss left no thread");
            }
            if (lines.stream().noneMatch(SilkLine::anchored)) {
                helper.fail("a hit left no anchored thread");
            }
            // The anchored hit must pull its player toward the wall along +x at more than 0.3.
            if (hitting.getDeltaMovement().x <= 0.3) {
                helper.fail("the hit did not pull the player ("
                        + hitting.getDeltaMovement() + ")");
            }
            helper.succeed();
        });
    }
}
