/*
 * A place for one test in the game the tests share, and that game. A site is either a stretch of
 * the shared overworld, far from every other site and from the GameTest areas, run by the server's
 * ticks with all the game's levels; or a level of its own, run by its own ticks alone, whose clock
 * starts at dawn and which no other test moves on (for what reads the time of day, and for fights
 * of thousands of ticks that should meet nothing else). On it a test lays its floor, stands its
 * players and mobs, uses items as a player does (through the server's game mode) and runs the
 * ticks, all at offsets from the site's origin.
 */
package dev.talvilor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import standin.Launcher;

public final class Site {
    /** Sites lie this far apart, beyond the summoning items' 128-block searches for a rite already near. */
    private static final int SPACING = 400;
    /** How far from the origin a site's entities are looked for and cleared. */
    private static final int REACH = 100;
    private static final AtomicInteger USED = new AtomicInteger();
    private static Launcher game;

    public final ServerLevel level;
    /** The block the floor's top row is laid at, under the first player's feet. */
    public final BlockPos origin;
    /** Whether the level is the site's own, which only its ticks run. */
    private final boolean own;

    private Site(ServerLevel level, BlockPos origin, boolean own) {
        this.level = level;
        this.origin = origin;
        this.own = own;
    }

    /**
     * The game the tests share (one a process), started the first time on the client side, so both
     * of the mod's classes run, in a new directory under the build's target.
     */
    public static synchronized Launcher game() {
        if (game == null) {
            try {
                game = Launcher.start(Files.createTempDirectory(Files.createDirectories(Path.of("target")), "game"), true);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return game;
    }

    /** A stretch of the shared overworld, its origin at y 63. */
    public Site() {
        this(game().server().overworld(), new BlockPos(-SPACING * USED.incrementAndGet(), 63, 3000), false);
    }

    /** A level of its own, with its origin at (0, y, 0). */
    public static Site own(int y) {
        return new Site(new ServerLevel(game().server(), Level.OVERWORLD, DimensionType.OVERWORLD), new BlockPos(0, y, 0), true);
    }

    /** Fills the box between the two offsets from the origin, both included, with the block. */
    public Site fill(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(x0, y0, z0), origin.offset(x1, y1, z1))) {
            level.setBlock(p.immutable(), block.defaultBlockState(), Block.UPDATE_ALL);
        }
        return this;
    }

    /** The point at the offset from the origin. */
    public Vec3 at(double x, double y, double z) {
        return new Vec3(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
    }

    /** A survival player standing on the block at the offset, facing the way given (yaw 0 is +z). */
    public ServerPlayer player(String name, int x, int z, float yaw, float pitch) {
        return player(name, x + 0.5, 1, z + 0.5, yaw, pitch);
    }

    /** A survival player with its feet at the offset from the origin, facing the way given. */
    public ServerPlayer player(String name, double x, double y, double z, float yaw, float pitch) {
        ServerPlayer player = new ServerPlayer(level, name);
        Vec3 at = at(x, y, z);
        player.snapTo(at.x, at.y, at.z, yaw, pitch);
        level.addFreshEntity(player);
        return player;
    }

    /** Moves the entity to the offset from the origin at once. */
    public void teleport(Entity entity, double x, double y, double z) {
        entity.teleportTo(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
    }

    /** The player, given 1000 health so that it lasts a long fight. */
    public static ServerPlayer hardy(ServerPlayer player) {
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        player.setHealth(1000);
        return player;
    }

    /** A new entity of the type at the offset from the origin, facing +z, joined to the level. */
    public <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        return spawn(type, x, y, z, 0);
    }

    /** A new entity of the type at the offset from the origin, facing the way given, joined to the level. */
    public <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z, float yaw) {
        T entity = type.create(level, EntitySpawnReason.TRIGGERED);
        Vec3 at = at(x, y, z);
        entity.snapTo(at.x, at.y, at.z, yaw, 0);
        level.addFreshEntity(entity);
        return entity;
    }

    /** A new mob of the type without AI at the offset from the origin, facing +z, joined to the level. */
    public <T extends Mob> T still(EntityType<T> type, double x, double y, double z) {
        return still(type, x, y, z, 0);
    }

    /** A new mob of the type without AI at the offset from the origin, facing the way given, joined to the level. */
    public <T extends Mob> T still(EntityType<T> type, double x, double y, double z, float yaw) {
        T mob = type.create(level, EntitySpawnReason.TRIGGERED);
        Vec3 at = at(x, y, z);
        mob.snapTo(at.x, at.y, at.z, yaw, 0);
        mob.setNoAi(true);
        level.addFreshEntity(mob);
        return mob;
    }

    /** The player uses the item in its main hand on the top face of the block at the offset. */
    public InteractionResult useOn(ServerPlayer player, int x, int y, int z) {
        BlockPos block = origin.offset(x, y, z);
        return player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(block).add(0, 0.5, 0), Direction.UP, block));
    }

    /** The player uses the item in its main hand in the air. */
    public InteractionResult use(ServerPlayer player) {
        return player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    /**
     * The player hatches a boss from its spawn egg on the block at the offset, then holds what it
     * held before; the one entity of the class on that block is the boss.
     */
    public <T extends Entity> T hatch(ServerPlayer player, Item egg, Class<T> type, int x, int y, int z) {
        ItemStack held = player.getMainHandItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(egg));
        useOn(player, x, y, z);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        List<T> hatched = level.getEntitiesOfClass(type, new AABB(origin.offset(x, y, z)).inflate(2));
        if (hatched.size() != 1) throw new AssertionError(hatched.size() + " of " + type.getSimpleName() + " hatched");
        return hatched.getFirst();
    }

    /** The key of the last message shown above the player's hotbar, which must have a translation. */
    public static String told(ServerPlayer player) {
        String key = ((TranslatableContents) player.getOverlayMessage().getContents()).getKey();
        if (!Language.getInstance().has(key)) throw new AssertionError("no translation for " + key);
        return key;
    }

    /** The live entities of the class within 100 blocks of the origin. */
    public <T extends Entity> List<T> all(Class<T> type) {
        return level.getEntitiesOfClass(type, new AABB(origin).inflate(REACH));
    }

    /** The one live entity of the class near the origin; fails when there is none or more. */
    public <T extends Entity> T only(Class<T> type) {
        List<T> found = all(type);
        if (found.size() != 1) throw new AssertionError(found.size() + " of " + type.getSimpleName());
        return found.getFirst();
    }

    /** Runs the ticks: the server's, which run every level of the game, or those of the site's own level. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            if (own) level.tick();
            else level.getServer().tickServer();
        }
    }

    /** Runs ticks until the condition holds, at most the ticks given; whether it holds. */
    public boolean until(int ticks, BooleanSupplier done) {
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) tick(1);
        return done.getAsBoolean();
    }

    /** Takes away every entity within 100 blocks of the origin. */
    public void clear() {
        level.getEntities(null, new AABB(origin).inflate(REACH), e -> !(e instanceof PartEntity<?>)).forEach(Entity::discard);
    }
}
