/*
 * Registers six gametests for the Undermaw and runs them. A static block adds each test method to
 * a deferred TEST_FUNCTION register. register() attaches that register to the mod bus, and when
 * RegisterGameTestsEvent fires it gives every test its own environment and a
 * FunctionGameTestInstance keyed by the same identifier. Each test builds the same walled arena
 * and spawns an AI-less worm whose body hangs straight down. It then waits a few ticks through
 * runAfterDelay or succeedWhen and checks health, hitboxes, damage caps or segment geometry. Only
 * the hunt test turns the worm's AI back on.
 */
package dev.talvilor.undermaw;

import dev.talvilor.TalviLor;
import dev.talvilor.TalviLorConfig;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Gametests for the Undermaw. */
public final class UndermawTests {

	/**
	 * Test bodies are keyed by path in the mod's namespace, and registerTest below resolves them
	 * through the same identifiers, so a path here and its Identifier constant must agree.
	 */
	private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS = DeferredRegister.create(
		Registries.TEST_FUNCTION, "forsaken_bosses");

	private static final Identifier BODY = TalviLor.id("undermaw_body");
	private static final Identifier ARMOUR = TalviLor.id("undermaw_armour");
	private static final Identifier BLAST = TalviLor.id("undermaw_blast");
	private static final Identifier MACE = TalviLor.id("undermaw_mace");
	private static final Identifier HUNT = TalviLor.id("undermaw_hunt");
	private static final Identifier SMOOTH = TalviLor.id("undermaw_smooth");

	static {
		// Entries are added in static initialisation, which runs before register() hands FUNCTIONS
		// to the bus, as DeferredRegister requires.
		FUNCTIONS.register(BODY.getPath(), () -> UndermawTests::body);
		FUNCTIONS.register(ARMOUR.getPath(), () -> UndermawTests::armour);
		FUNCTIONS.register(BLAST.getPath(), () -> UndermawTests::blast);
		FUNCTIONS.register(MACE.getPath(), () -> UndermawTests::mace);
		FUNCTIONS.register(HUNT.getPath(), () -> UndermawTests::hunt);
		FUNCTIONS.register(SMOOTH.getPath(), () -> UndermawTests::smooth);
	}

	private UndermawTests() {}

	static void register(IEventBus modBus) {
		FUNCTIONS.register(modBus);
		modBus.addListener(RegisterGameTestsEvent.class, e -> {
			// The id == HUNT checks below compare references, which holds because the loop
			// iterates these same constant objects.
			for (Identifier id : new Identifier[] { BODY, ARMOUR, BLAST, MACE, HUNT, SMOOTH }) {
				Holder<TestEnvironmentDefinition<?>> env =
					e.registerEnvironment(TalviLor.id("undermaw_" + id.getPath()));
				// The hunt runs in the Nether with a 600-tick limit; every other test runs in the
				// overworld with 200.
				ResourceKey<Level> dimension = id == HUNT ? Level.NETHER : Level.OVERWORLD;
				e.registerTest(id, new FunctionGameTestInstance(
					ResourceKey.create(Registries.TEST_FUNCTION, id),
					new TestData(env, dimension, TalviLor.TEST_ARENA, id == HUNT ? 600 : 200, 0, true, Rotation.NONE, false, 1, 1, true, 0)));
			}
		});
	}

	/** A walled flat arena: stone up to y 0, open air 10 above it. */
	private static void arena(GameTestHelper helper) {
		// Stepping by 8 from -16 to 16 lands in every 16-wide chunk that overlaps that square, so
		// all of them are force-loaded.
		for (int x = -16; x <= 16; x += 8) {
			for (int z = -16; z <= 16; z += 8) {
				BlockPos p = helper.absolutePos(new BlockPos(x, 0, z));
				helper.getLevel().setChunkForced(p.getX() >> 4, p.getZ() >> 4, true);
			}
		}
		// The floor is 13 by 13 blocks, with stone from y -20 to 0 and ten blocks of air cleared
		// above it.
		for (int x = -6; x <= 6; x++) {
			for (int z = -6; z <= 6; z++) {
				for (int y = -20; y <= 0; y++) {
					helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
				}
				for (int y = 1; y <= 10; y++) {
					helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
				}
			}
		}
		// Barrier walls stand at ±7, one block outside the floor, and run from y -1 to 10.
		for (int i = -7; i <= 7; i++) {
			for (int y = -1; y <= 10; y++) {
				helper.setBlock(new BlockPos(i, y, -7), Blocks.BARRIER);
				helper.setBlock(new BlockPos(i, y, 7), Blocks.BARRIER);
				helper.setBlock(new BlockPos(-7, y, i), Blocks.BARRIER);
				helper.setBlock(new BlockPos(7, y, i), Blocks.BARRIER);
			}
		}
	}

	/** A frozen worm with its head at the given height above the ground. */
	private static UndermawEntity worm(GameTestHelper helper, double headY) {
		UndermawEntity worm = Undermaw.UNDERMAW.get().create(helper.getLevel(), EntitySpawnReason.MOB_SUMMONED);
		// The entity's y sits 1.875 below the head point; the smooth test adds the same 1.875 back
		// to rebuild the head.
		Vec3 at = helper.absoluteVec(new Vec3(0.5, headY - 1.875, 0.5));
		worm.snapTo(at.x, at.y, at.z, 0.0F, -80.0F);
		worm.setNoAi(true);
		// The trail restarts at the new position with straight down as the tail direction, so the
		// body hangs vertically under the head.
		worm.resetBody(new Vec3(0.0, -1.0, 0.0));
		helper.getLevel().addFreshEntity(worm);
		return worm;
	}

	/**
	 * The worm is raised in small steps; then, at several partial ticks,
	 * the first segment must stay at its offset behind the head and the
	 * body must point straight up.
	 */
	private static void smooth(GameTestHelper helper) {
		arena(helper);
		UndermawEntity worm = worm(helper, 3.0);
		step(helper, worm, 12);
	}

	/**
	 * Each call schedules the next one a tick later, so 12 raises of 0.6 take 12 ticks and lift
	 * the head 7.2 blocks, from 3 to 10.2. The check runs on the 13th tick.
	 */
	private static void step(GameTestHelper helper, UndermawEntity worm, int left) {
		helper.runAfterDelay(1, () -> {
			if (left > 0) {
				worm.setPos(worm.getX(), worm.getY() + 0.6, worm.getZ());
				step(helper, worm, left - 1);
				return;
			}
			// The previous position is one step below
			worm.yo = worm.getY() - 0.6;
			Vec3[] pos = new Vec3[WormBody.SEGMENTS];
			Vec3[] dirs = new Vec3[WormBody.SEGMENTS];
			for (float pt : new float[] { 0.0F, 0.5F, 0.9F }) {
				worm.sampleBody(pt, pos, dirs);
				Vec3 head = new Vec3(
					Mth.lerp(pt, worm.xo, worm.getX()),
					Mth.lerp(pt, worm.yo, worm.getY()) + 1.875,
					Mth.lerp(pt, worm.zo, worm.getZ()));
				// The first joint sits the first gap behind the head
				double d = head.distanceTo(pos[0]);
				// OFFSET[0] is 1.75 (half the 3.5-block head) plus 1.0 (half the first 2-block
				// ring), so the first joint must lie 2.75 ± 0.05 from the interpolated head.
				if (Math.abs(d - WormBody.OFFSET[0]) > 0.05) {
					helper.fail("at partial tick " + pt + " the first segment is "
						+ d + " behind the head, should be " + WormBody.OFFSET[0]);
					return;
				}
				// Climbing straight up, the body should point straight up
				if (dirs[3].y < 0.99) {
					helper.fail("moving straight up, the body should point straight up, got " + dirs[3]);
					return;
				}
			}
			helper.succeed();
		});
	}

	/** Health, segment spacing and hitboxes of a frozen worm. */
	private static void body(GameTestHelper helper) {
		arena(helper);
		UndermawEntity worm = worm(helper, 9.0);
		helper.runAfterDelay(3, () -> {
			if (Math.abs(worm.getMaxHealth() - TalviLorConfig.Boss.UNDERMAW.health()) > 0.01) {
				helper.fail("max health ignores the config: " + worm.getMaxHealth());
			}
			if (TalviLorConfig.bossOf(worm.parts()[1]) != TalviLorConfig.Boss.UNDERMAW) {
				helper.fail("a body part is not mapped to its boss");
			}
			// A frozen worm's trail runs straight down from its head
			Vec3 prev = worm.head();
			for (int i = 0; i < WormBody.SEGMENTS; i++) {
				// For i 0 the gap is measured from the head: 2.75. After that it is half of each
				// neighbouring ring, e.g. (16 + 16) / 2 texels = 2.0 between segments 0 and 1.
				double want = WormBody.OFFSET[i] - (i == 0 ? 0.0 : WormBody.OFFSET[i - 1]);
				double got = worm.segment(i).distanceTo(prev);
				if (Math.abs(got - want) > 0.05) {
					helper.fail("segment " + i + " is " + got + " from the one before, should be " + want);
				}
				prev = worm.segment(i);
			}
			// Index 0 is the head's hitbox and 1 to 15 are the segments', so parts()[i + 1]
			// belongs to segment(i).
			if (worm.parts().length != 1 + WormBody.SEGMENTS) {
				helper.fail("expected " + (1 + WormBody.SEGMENTS) + " hitboxes");
			}
			// With the head 9 above the ground, the first segment is in
			// the air and the last one is buried in the stone
			UndermawPart top = worm.parts()[1];
			// OFFSET[14] is 28.5, so with the head at 9 the last segment's centre is near y -19.5,
			// far below the floor surface. Segment 0 is near 6.25, in the air.
			UndermawPart deep = worm.parts()[15];
			if (!top.isPickable()) {
				helper.fail("the segment above the ground should be hittable");
			}
			if (deep.isPickable()) {
				helper.fail("a segment deep in the stone should not be hittable (at " + worm.segment(14) + ")");
			}
			// The limit is RADIUS[0] + 0.1 = 1.6 blocks.
			if (top.position().distanceTo(worm.segment(0)) > WormBody.RADIUS[0] + 0.1) {
				helper.fail("the first hitbox is not at the first segment");
			}
			helper.succeed();
		});
	}

	/** A hit on the body plates does about half of what it does to the head. */
	private static void armour(GameTestHelper helper) {
		arena(helper);
		UndermawEntity worm = worm(helper, 9.0);
		ServerLevel level = helper.getLevel();
		helper.runAfterDelay(3, () -> {
			float h0 = worm.getHealth();
			// The same 20 damage goes to the head hitbox and then to the first body hitbox. Each
			// loss is read as the drop in health.
			worm.hurtFromPart(level, worm.parts()[0], level.damageSources().generic(), 20.0F);
			float head = h0 - worm.getHealth();
			float h1 = worm.getHealth();
			worm.hurtFromPart(level, worm.parts()[1], level.damageSources().generic(), 20.0F);
			float plate = h1 - worm.getHealth();
			// The zero check also keeps the ratio below from dividing by zero.
			if (head <= 0.0F) {
				helper.fail("the head took no damage");
				return;
			}
			float ratio = plate / head;
			if (ratio < 0.45F || ratio > 0.65F) {
				helper.fail("body/head damage ratio " + ratio + ", expected about 0.55");
				return;
			}
			helper.succeed();
		});
	}

	/** Explosions are capped while it is in the open... */
	private static void blast(GameTestHelper helper) {
		arena(helper);
		UndermawEntity worm = worm(helper, 9.0);
		ServerLevel level = helper.getLevel();
		Player bomber = helper.makeMockPlayer(GameType.SURVIVAL);
		helper.runAfterDelay(3, () -> {
			float h0 = worm.getHealth();
			// An 80-damage blast on the head must cost more than 0 and at most 14 health.
			worm.hurtFromPart(level, worm.parts()[0], level.damageSources().explosion(bomber, bomber), 80.0F);
			float open = h0 - worm.getHealth();
			if (open <= 0.0F || open > 14.01F) {
				helper.fail("a blast in the open did " + open + ", cap 14.0");
			}
			if (worm.retaliateAgainst != bomber) {
				helper.fail("it should remember who blew it up");
			}
			// ...and capped lower once the head is buried in the stone
			Vec3 under = helper.absoluteVec(new Vec3(0.5, -3.0, 0.5));
			worm.setPos(under.x, under.y, under.z);
		});
		// This runs 3 ticks after the move, so the worm has ticked at its buried position before
		// isHeadBuried is read.
		helper.runAfterDelay(6, () -> {
			if (!worm.isHeadBuried()) {
				helper.fail("the head should be buried now");
			}
			float h1 = worm.getHealth();
			// A null part means the blast is not aimed at any hitbox.
			worm.hurtFromPart(level, null, level.damageSources().explosion(bomber, bomber), 40.0F);
			float buried = h1 - worm.getHealth();
			if (buried > 10.01F) {
				helper.fail("buried, a 40 blast did " + buried);
				return;
			}
			helper.succeed();
		});
	}

	/** A mace smash is capped. */
	private static void mace(GameTestHelper helper) {
		arena(helper);
		UndermawEntity worm = worm(helper, 9.0);
		ServerLevel level = helper.getLevel();
		Player smasher = helper.makeMockPlayer(GameType.SURVIVAL);
		helper.runAfterDelay(3, () -> {
			// The mace-smash damage type is looked up in the level's registry and paired with the
			// mock player as its cause.
			DamageSource smash = new DamageSource(level.registryAccess()
				.lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(DamageTypes.MACE_SMASH), smasher);
			float h0 = worm.getHealth();
			worm.hurtFromPart(level, worm.parts()[0], smash, 120.0F);
			float lost = h0 - worm.getHealth();
			if (lost > 26.01F) {
				helper.fail("a mace smash did " + lost + ", cap 26.0");
				return;
			}
			helper.succeed();
		});
	}

	/** The hunting worm finds a husk and hits it. */
	private static void hunt(GameTestHelper helper) {
		arena(helper);
		// The husk stays put without AI. Its 1000 health means no single hit kills it, and any
		// drop below 1000 proves a hit landed.
		Husk husk = helper.spawn(EntityTypes.HUSK, new BlockPos(2, 1, 2));
		husk.setNoAi(true);
		husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
		husk.setHealth(1000.0F);
		// The head starts at -2, inside the stone. AI is switched back on and the husk is set as
		// the target directly.
		UndermawEntity worm = worm(helper, -2.0);
		worm.setNoAi(false);
		worm.setTarget(husk);
		// succeedWhen reruns this check every tick, and a thrown exception means "not yet". The
		// test passes on the first tick that throws nothing and fails at the time limit with the
		// last message, which reports the worm's action and relative head position.
		helper.succeedWhen(() -> {
			if (!worm.isAlive()) {
				throw new GameTestAssertException(
					Component.literal("the worm died"), (int) helper.getTick());
			}
			if (husk.getHealth() >= 1000.0F) {
				throw new GameTestAssertException(
					Component.literal("no hit yet; action "
						+ worm.getAction() + ", head " + helper.relativeVec(worm.head())), (int) helper.getTick());
			}
		});
	}
}
