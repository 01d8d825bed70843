/*
 * Registers six GameTests for the Dune Sovereign boss, its sandstorm and glass-rain effects, a
 * mace-bounce reaction and the Sun-Glass Scepter, and holds their bodies. The static block fills a
 * deferred TEST_FUNCTION register, and register(modBus) attaches it and, on
 * RegisterGameTestsEvent, creates one shared environment plus one test per id on the TEST_ARENA
 * structure. Each test builds a barrier-walled stone arena, spawns the boss, no-AI husk dummies or
 * mock players, then checks results in delayed callbacks. Every path through a check ends in
 * succeed or fail followed by return.
 */
package dev.talvilor.dunesovereign;

import dev.talvilor.TalviLor;

import java.util.List;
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
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** GameTests for The Dune Sovereign: phase, obelisks, funnel, glass rain, mace, scepter. */
public final class DuneSovereignTests {
    /**
     * Filled by the static block on class load, so its entries exist before register(modBus) can
     * hand it to the bus.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "forsaken_bosses");

    /**
     * Each id is used twice: its path names the function entry, and register rebuilds the function
     * key from the full id, so the id's namespace has to match the one given to the deferred
     * register.
     */
    private static final Identifier PHASE = TalviLor.id("dune_sovereign_phase");
    private static final Identifier OBELISKS = TalviLor.id("dune_sovereign_obelisks");
    private static final Identifier FUNNEL = TalviLor.id("dune_sovereign_funnel");
    private static final Identifier GLASS_RAIN = TalviLor.id("dune_sovereign_glass_rain");
    private static final Identifier MACE = TalviLor.id("dune_sovereign_mace");
    private static final Identifier SCEPTER = TalviLor.id("sun_glass_scepter_powers");

    private DuneSovereignTests() {
    }

    static {
        FUNCTIONS.register(PHASE.getPath(), () -> DuneSovereignTests::phase);
        FUNCTIONS.register(OBELISKS.getPath(), () -> DuneSovereignTests::obelisks);
        FUNCTIONS.register(FUNNEL.getPath(), () -> DuneSovereignTests::funnel);
        FUNCTIONS.register(GLASS_RAIN.getPath(), () -> DuneSovereignTests::glassRain);
        FUNCTIONS.register(MACE.getPath(), () -> DuneSovereignTests::mace);
        FUNCTIONS.register(SCEPTER.getPath(), () -> DuneSovereignTests::scepter);
    }

    /**
     * Both steps are needed: without the deferred register on the bus the function keys built
     * below resolve to nothing, and without the listener the functions exist but no test runs
     * them.
     */
    static void register(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(RegisterGameTestsEvent.class, e -> {
            Holder<TestEnvironmentDefinition<?>> env =
                    e.registerEnvironment(TalviLor.id("dune_sovereign"));
            // This array must list the same ids as the static block, since every entry here points
            // at a function key of the same id.
            for (Identifier id : new Identifier[]{PHASE, OBELISKS, FUNNEL, GLASS_RAIN, MACE, SCEPTER}) {
                e.registerTest(id, new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id),
                        new TestData<>(env, TalviLor.TEST_ARENA, 300, 0, true, Rotation.NONE)));
            }
        });
    }

    /**
     * Forces the chunks under the arena, then lays a 13x13 stone floor at y=0, clears ten blocks
     * of air above it and rings it with barrier walls at ±7, so entities cannot leave and earlier
     * blocks cannot interfere.
     */
    private static void arena(GameTestHelper helper) {
        // Samples every 4 blocks from -8 to 8; the step is smaller than a 16-block chunk, so no
        // chunk touched by the walls is skipped.
        for (int x = -8; x <= 8; x += 4) {
            for (int z = -8; z <= 8; z += 4) {
                BlockPos p = helper.absolutePos(new BlockPos(x, 0, z));
                // Shifting right by 4 turns a block coordinate into a chunk coordinate, e.g.
                // absolute x 37 gives chunk 2 and -8 gives -1.
                helper.getLevel().setChunkForced(p.getX() >> 4, p.getZ() >> 4, true);
            }
        }
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                for (int y = 1; y <= 10; y++) helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
            }
        }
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
     * Yaw, body and head are all set to 0 so the boss faces +z; the obelisks test relies on this
     * to put its players squarely in front.
     */
    private static DuneSovereignEntity spawn(GameTestHelper helper, boolean ai) {
        arena(helper);
        DuneSovereignEntity boss = helper.spawn(DuneSovereign.DUNE_SOVEREIGN.get(), new BlockPos(0, 1, 0));
        boss.setNoAi(!ai);
        boss.setYRot(0f);
        boss.yBodyRot = 0f;
        boss.yHeadRot = 0f;
        return boss;
    }

    /**
     * Gives the husk 1000 health and no armor, so any damage shows as health below 1000, the
     * threshold the glass-rain and scepter tests compare against.
     */
    private static Husk dummy(GameTestHelper helper, BlockPos pos) {
        Husk husk = helper.spawn(EntityTypes.HUSK, pos);
        husk.setNoAi(true);
        husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        husk.setHealth(1000.0f);
        husk.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
        return husk;
    }

    private static void phase(GameTestHelper helper) {
        DuneSovereignEntity boss = spawn(helper, false);
        ServerLevel level = helper.getLevel();
        Player miner = helper.makeMockPlayer(GameType.SURVIVAL);
        miner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_PICKAXE));
        // Checks start two ticks in so the spawned boss is already ticking in the level.
        helper.runAfterDelay(2L, () -> {
            // After an obelisk hit, a single lethal hit to the body must not kill it in
            // phase 1, but leave it at half health with the phase shift pending.
            boss.hurtObelisk(level, 0, level.damageSources().playerAttack(miner), 50f);
            // 10,000 generic damage is far beyond any max health, so the boss surviving proves the
            // phase-one limit rather than a lucky number.
            boss.hurtServer(level, level.damageSources().generic(), 10_000f);
            if (!boss.isAlive()) {
                helper.fail("one hit killed it in phase 1");
                return;
            }
            // Allows 0.01 of float error around exactly half of max health.
            if (Math.abs(boss.getHealth() - boss.getMaxHealth() * 0.5f) > 0.01f) {
                helper.fail("health " + boss.getHealth() + ", expected half");
                return;
            }
            if (!boss.phaseShiftPending) {
                helper.fail("phaseShiftPending should be true");
                return;
            }
            // Entered directly instead of waiting for the pending shift; afterwards all four
            // obelisks must be intact again, including obelisk 0 hit above.
            boss.enterPhaseTwo(level);
            if (boss.getPhase() != 2) {
                helper.fail("did not enter phase 2");
                return;
            }
            if (boss.intactObelisks() != 4) {
                helper.fail("phase 2 did not reform all 4 obelisks");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * Both players stand three blocks along +z at yaw 180, looking back along -z at the boss, so
     * their blows come from its front.
     */
    private static void obelisks(GameTestHelper helper) {
        DuneSovereignEntity boss = spawn(helper, false);
        ServerLevel level = helper.getLevel();
        Player swordsman = helper.makeMockPlayer(GameType.SURVIVAL);
        Vec3 front = helper.absoluteVec(new Vec3(0.5, 1.0, 3.5));
        swordsman.snapTo(front.x, front.y, front.z, 180f, 0f);
        swordsman.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));

        // Phase-1 bastion: a frontal sword blow is refused.
        Player miner = helper.makeMockPlayer(GameType.SURVIVAL);
        miner.snapTo(front.x, front.y, front.z, 180f, 0f);
        miner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_PICKAXE));

        helper.runAfterDelay(2L, () -> {
            float startHp = boss.getHealth();
            // hurtServer returning false counts as refused; health is also compared so a partial
            // hit that returns false still fails.
            boolean blocked = !boss.hurtServer(level, level.damageSources().playerAttack(swordsman), 30f);
            if (!blocked || boss.getHealth() < startHp) {
                helper.fail("frontal sword hit was not blocked by Obelisk Bastion");
                return;
            }
            for (int i = 0; i < 4; i++) {
                // Reset before each obelisk hit, and again before the grounded blow, so one hit's
                // cooldown cannot swallow the next.
                boss.damageCooldownTime = 0;
                boss.hurtObelisk(level, i, level.damageSources().playerAttack(miner), 40f);
            }
            if (!boss.isGrounded()) {
                helper.fail("breaking all 4 obelisks did not ground the Sovereign "
                        + "(intact=" + boss.intactObelisks() + ")");
                return;
            }
            // Grounded: the blow must actually land.
            boss.damageCooldownTime = 0;
            float beforeGrounded = boss.getHealth();
            boss.hurtServer(level, level.damageSources().playerAttack(swordsman), 20f);
            float groundedLoss = beforeGrounded - boss.getHealth();
            // Of the 20 damage dealt, more than 17 (over 85%) must reach health once grounded.
            if (groundedLoss <= 17f) {
                helper.fail("grounded vulnerability too low (" + groundedLoss + ")");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * Lays an 11x11 sand layer at y=1 on the stone floor and spawns a funnel with no owner at the
     * centre, with the husk standing on the sand one block east.
     */
    private static void funnel(GameTestHelper helper) {
        arena(helper);
        ServerLevel level = helper.getLevel();
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) helper.setBlock(new BlockPos(x, 1, z), Blocks.SAND);
        }
        Husk husk = dummy(helper, new BlockPos(1, 2, 0));
        Vec3 spawnPos = helper.absoluteVec(new Vec3(0.5, 2.0, 0.5));
        SandstormFunnel.spawn(level, null, spawnPos, 3.0f, 0.0);

        // A one-element array lets the tick-10 callback record a result that the tick-36 callback
        // reads.
        boolean[] lifted = {false};
        helper.runAfterDelay(10L, () -> {
            // Counts as lifted if the husk is rising faster than 0.25 per tick or stands above
            // relative y 2.1, just over its starting height of 2.
            if (husk.getDeltaMovement().y > 0.25 || husk.getY() > helper.absoluteVec(new Vec3(0, 2.1, 0)).y) {
                lifted[0] = true;
            }
        });
        helper.runAfterDelay(36L, () -> {
            if (!lifted[0]) {
                helper.fail("SandstormFunnel did not lift nearby Husk");
                return;
            }
            // The stone at y=0 must be untouched; dug counts sand cells at y=1 turned to air and
            // stacked counts sand now at y=2, and both must be nonzero.
            int stacked = 0, dug = 0;
            for (int x = -5; x <= 5; x++) {
                for (int z = -5; z <= 5; z++) {
                    if (!helper.getBlockState(new BlockPos(x, 0, z)).is(Blocks.STONE)) {
                        helper.fail("SandstormFunnel disturbed non-sand stone floor at " + x + "," + z);
                        return;
                    }
                    if (helper.getBlockState(new BlockPos(x, 1, z)).isAir()) dug++;
                    if (helper.getBlockState(new BlockPos(x, 2, z)).is(Blocks.SAND)) stacked++;
                }
            }
            if (dug == 0 || stacked == 0) {
                helper.fail("SandstormFunnel did not reshape sand floor (dug=" + dug + ", stacked=" + stacked + ")");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * Husk at the centre of the zone; after 45 ticks any damage, measured as health below 1000,
     * passes.
     */
    private static void glassRain(GameTestHelper helper) {
        arena(helper);
        ServerLevel level = helper.getLevel();
        Husk husk = dummy(helper, new BlockPos(0, 1, 0));
        GlassRainZone.spawn(level, null, helper.absoluteVec(new Vec3(0.5, 1.0, 0.5)), 3.8f, 9.0f, false);
        helper.runAfterDelay(45L, () -> {
            if (husk.getHealth() >= 1000f) {
                helper.fail("GlassRainZone did not hurt Husk inside circle");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * Uses a boss with AI so it can react to its target; the mace husk is placed 7.5 blocks above
     * it, falling at 0.6 per tick with a fall distance of 8.
     */
    private static void mace(GameTestHelper helper) {
        DuneSovereignEntity boss = spawn(helper, true);
        Husk smasher = dummy(helper, new BlockPos(1, 1, 0));
        smasher.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.MACE));
        helper.runAfterDelay(2L, () -> {
            boss.setTarget(smasher);
            smasher.setPos(smasher.getX(), boss.getY() + 7.5, smasher.getZ());
            smasher.setDeltaMovement(0.0, -0.6, 0.0);
            smasher.fallDistance = 8.0;
        });
        // Polled every tick for up to 20 ticks; it passes only once slow falling is applied and
        // the husk is moving upward faster than 0.2.
        waitFor(helper, 1, 20, () -> smasher.hasEffect(MobEffects.SLOW_FALLING)
                        && smasher.getDeltaMovement().y > 0.2,
                "mace smasher above boss did not trigger updraft",
                () -> {
                    // The bounce must also reset the fall distance.
                    if (smasher.fallDistance > 0.5) {
                        helper.fail("bounced, but fallDistance is still " + smasher.fallDistance);
                        return;
                    }
                    helper.succeed();
                });
    }

    /**
     * Places the player at the centre aiming from eye level at the husk three blocks along +x; the
     * rabbit sits four blocks the other way.
     */
    private static void scepter(GameTestHelper helper) {
        arena(helper);
        ServerLevel level = helper.getLevel();
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        Vec3 at = helper.absoluteVec(new Vec3(0.5, 1.0, 0.5));
        Vec3 look = helper.absoluteVec(new Vec3(3.5, 1.0, 0.5)).subtract(at.add(0, player.getEyeHeight(), 0));
        // 57.2957763671875 converts radians to degrees; with look about (3, -1.62, 0) yaw is
        // atan2(-3, 0), i.e. -90°, facing +x, and pitch comes out near +28°, tilted down.
        float yaw = (float) (Mth.atan2(-look.x, look.z) * 57.2957763671875);
        float pitch = (float) (-Mth.atan2(look.y,
                Math.sqrt(look.x * look.x + look.z * look.z)) * 57.2957763671875);
        player.snapTo(at.x, at.y, at.z, yaw, pitch);

        ItemStack stack = new ItemStack(DuneSovereign.SUN_GLASS_SCEPTER.get());
        player.setItemSlot(EquipmentSlot.MAINHAND, stack);

        Husk foe = dummy(helper, new BlockPos(3, 1, 0));
        Rabbit rabbit = helper.spawn(EntityTypes.RABBIT, new BlockPos(-4, 1, 0));
        rabbit.setNoAi(true);
        // Age 0 makes the rabbit an adult and no AI keeps it where the shard is aimed.
        rabbit.setAge(0);

        helper.runAfterDelay(2L, () -> {
            // The held scepter blocks fire and suffocation damage.
            if (player.hurtServer(level, level.damageSources().onFire(), 10f)) {
                helper.fail("held scepter did not block fire damage");
                return;
            }
            if (player.hurtServer(level, level.damageSources().inWall(), 10f)) {
                helper.fail("held scepter did not block suffocation damage");
                return;
            }
            // Each mode, fired directly.
            List<GlassShard> shards = SunGlassScepterItem.fireShards(level, player, stack);
            // The list returned by fireShards must hold exactly three shards.
            if (shards.size() != 3) {
                helper.fail("fireShards spawned " + shards.size() + " shards, expected 3");
                return;
            }
            GlassRainZone zone = SunGlassScepterItem.callGlassRain(level, player, stack);
            if (!zone.isAlive()) {
                helper.fail("callGlassRain did not spawn GlassRainZone");
                return;
            }
            // A direct shard hit kills the rabbit with a player attacker → cooked drop.
            GlassShard.spawn(level, player, rabbit.position().add(0.6, 0.2, 0.0),
                    new Vec3(-0.4, 0.0, 0.0), 9.0f, 2, true, false);
        });
        // At tick 48, by when the shards, the rain and the aimed shard have had time to land, it
        // looks for items within three blocks of the rabbit's last block, which must include
        // cooked and no raw rabbit.
        helper.runAfterDelay(48L, () -> {
            if (foe.getHealth() >= 1000f) {
                helper.fail("scepter attacks did not damage Husk");
                return;
            }
            if (rabbit.isAlive()) {
                helper.fail("scepter glass shard did not kill Rabbit");
                return;
            }
            List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(rabbit.blockPosition()).inflate(3.0));
            boolean cooked = drops.stream().anyMatch(d -> d.getItem().is(Items.COOKED_RABBIT));
            boolean raw = drops.stream().anyMatch(d -> d.getItem().is(Items.RABBIT));
            if (raw || !cooked) {
                helper.fail("expected cooked_rabbit drop (cooked=" + cooked + ", raw=" + raw + ")");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * Polls condition every step ticks and recurses with max reduced by step; with step 1 and max
     * 20 it checks on ticks 1 through 20 and fails only after the check made when max is 1.
     */
    private static void waitFor(GameTestHelper helper, int step, int max,
                                BooleanSupplier condition, String failure, Runnable then) {
        helper.runAfterDelay(step, () -> {
            if (condition.getAsBoolean()) then.run();
            else if (max - step <= 0) helper.fail(failure);
            else waitFor(helper, step, max - step, condition, failure, then);
        });
    }
}
