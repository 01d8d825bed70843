/*
 * Stand-in for Minecraft's world (net.minecraft.world.level.Level): the blocks (a map from
 * position to state, air elsewhere), the entities (a list), the clock, the biome and the
 * registries. A client level reads the same blocks, clock and biome as the server level it
 * shows, and holds its own entities. The server level's tick uses tickTime, runBlockTicks and
 * tickEntities: each entity not removed and not riding keeps its position as the previous tick's,
 * counts the tick and ticks.
 * Not there: sound output, particles on screen, networking, world generation, chunk storage.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Level {

    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));

    /** Worlds are 30 million blocks from the centre to the edge. */
    private static final int MAX_HORIZONTAL = 30_000_000;

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }

    /** What a level holds but its entities; a client level shares its server level's. */
    private static final class Contents {
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        final List<ScheduledTick> scheduledTicks = new ArrayList<>();
        /** The highest y any block was ever placed at, where column scans start. */
        int topY = Integer.MIN_VALUE;
        long gameTime;
        long dayTime;
        Holder<Biome> biome = new Holder.Reference<>(Biomes.PLAINS, new Biome(0.8f));
        /** Boxes given another biome, as /fillbiome gives them, the latest last. */
        final List<BiomeFill> biomeFills = new ArrayList<>();
        Difficulty difficulty = Difficulty.NORMAL;
    }

    /** A block update asked for at a game time. */
    public record ScheduledTick(BlockPos pos, Block block, long dueTime) {
    }

    private final DimensionType dimensionType;
    private final boolean clientSide;
    private final Contents contents;
    protected final List<Entity> entities = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private final int seaLevel = 63;
    private @Nullable DamageSources damageSources;

    protected Level(DimensionType dimensionType, boolean clientSide) {
        this.dimensionType = dimensionType;
        this.clientSide = clientSide;
        this.contents = new Contents();
    }

    /** A level showing the contents of another, e.g. the client's view of the server level. */
    protected Level(Level shown, boolean clientSide) {
        this.dimensionType = shown.dimensionType;
        this.clientSide = clientSide;
        this.contents = shown.contents;
    }

    // ---- the level itself

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.GAME;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    public Difficulty getDifficulty() {
        return contents.difficulty;
    }

    public long getGameTime() {
        return contents.gameTime;
    }

    public boolean isDarkOutside() {
        if (!dimensionType.hasSkyLight()) return false;
        long time = Math.floorMod(contents.dayTime, 24000L);
        return time >= 13000L && time < 23000L;
    }

    public boolean isBrightOutside() {
        return dimensionType.hasSkyLight() && !isDarkOutside();
    }

    /** A box of blocks, both corners included, given a biome. */
    private record BiomeFill(BlockPos min, BlockPos max, Holder<Biome> biome) {
        boolean contains(BlockPos pos) {
            return pos.getX() >= min.getX() && pos.getX() <= max.getX() && pos.getY() >= min.getY()
                    && pos.getY() <= max.getY() && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
        }
    }

    /** The biome last filled over the position, or the level's one biome (plains) where none was. */
    public Holder<Biome> getBiome(BlockPos pos) {
        for (int i = contents.biomeFills.size() - 1; i >= 0; i--) {
            if (contents.biomeFills.get(i).contains(pos)) return contents.biomeFills.get(i).biome();
        }
        return contents.biome;
    }

    /** Gives the box between the two corners, both included, the biome, as the /fillbiome command does. */
    public void fillBiome(BlockPos from, BlockPos to, Holder<Biome> biome) {
        contents.biomeFills.add(new BiomeFill(
                new BlockPos(Math.min(from.getX(), to.getX()), Math.min(from.getY(), to.getY()), Math.min(from.getZ(), to.getZ())),
                new BlockPos(Math.max(from.getX(), to.getX()), Math.max(from.getY(), to.getY()), Math.max(from.getZ(), to.getZ())),
                biome));
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    public int getMinY() {
        return dimensionType.minY();
    }

    /** The highest y a block may be at. */
    public int getMaxY() {
        return dimensionType.minY() + dimensionType.height() - 1;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= getMinY() && pos.getY() <= getMaxY()
                && Math.abs(pos.getX()) < MAX_HORIZONTAL && Math.abs(pos.getZ()) < MAX_HORIZONTAL;
    }

    // ---- blocks

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = contents.blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /**
     * Puts a state at a position. False when the position is outside the world or already holds
     * that state. The flags (Block.UPDATE_*) are accepted; the stand-in has no neighbour updates.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos) || getBlockState(pos).equals(state)) return false;
        if (state.isAir()) {
            contents.blocks.remove(pos);
        } else {
            contents.blocks.put(pos.immutable(), state);
            contents.topY = Math.max(contents.topY, pos.getY());
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Asks for a block update after a delay; the level's tick runs it when due, if the block is still there. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        contents.scheduledTicks.add(new ScheduledTick(pos.immutable(), block, contents.gameTime + delay));
    }

    // ---- the tick

    /** The clock moves on a tick. */
    protected void tickTime() {
        contents.gameTime++;
        contents.dayTime++;
    }

    /** Runs the scheduled block updates that are due, on blocks still of the kind asked for. */
    protected void runBlockTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        contents.scheduledTicks.removeIf(t -> t.dueTime() <= contents.gameTime && due.add(t));
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block())) {
                tick.block().tick(state, this, tick.pos(), random);
            }
        }
    }

    /**
     * Ticks every entity not removed and not riding (it keeps its position as the previous tick's,
     * then tickEntity), with PlayerTickEvent.Post after a player, then forgets the removed ones.
     */
    public void tickEntities() {
        for (Entity entity : List.copyOf(entities)) {
            if (entity.isRemoved() || entity.isPassenger()) continue;
            entity.setOldPosAndRot();
            tickEntity(entity);
            if (entity instanceof Player player && !player.isRemoved()) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            }
        }
        entities.removeIf(Entity::isRemoved);
    }

    /** One entity's own tick: it counts the tick and ticks. */
    protected void tickEntity(Entity entity) {
        entity.tickCount++;
        entity.tick();
    }

    /** One above the highest block of the column that counts for the heightmap, or the bottom. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = Math.min(contents.topY, getMaxY()); y >= getMinY(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            if (type.counts(getBlockState(pos), this, pos)) return y + 1;
        }
        return getMinY();
    }

    /** Nothing above the position blocks motion or holds fluid. */
    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /** Sky light is full under open sky; block light is what the block there gives off. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return switch (layer) {
            case SKY -> dimensionType.hasSkyLight() && canSeeSky(pos) ? 15 : 0;
            case BLOCK -> getBlockState(pos).getLightEmission();
        };
    }

    /**
     * Traces the segment block by block and returns the first block whose shape (or fluid, as the
     * context says) it meets; a miss at the segment's end otherwise.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = Mth.floor(from.x);
        int y = Mth.floor(from.y);
        int z = Mth.floor(from.z);
        int endX = Mth.floor(to.x);
        int endY = Mth.floor(to.y);
        int endZ = Mth.floor(to.z);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : ((stepX > 0 ? x + 1 : x) - from.x) / dx;
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : ((stepY > 0 ? y + 1 : y) - from.y) / dy;
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : ((stepZ > 0 ? z + 1 : z) - from.z) / dz;
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(context, pos, from, to);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                if (tMaxX > 1.0) break;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                if (tMaxY > 1.0) break;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1.0) break;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return BlockHitResult.miss(to, nearest(-dx, -dy, -dz), BlockPos.containing(to));
    }

    /**
     * The segment's hit on the block at the position, if it meets the block's shape (or its fluid,
     * as the context says); a segment starting inside the block hits it where it starts.
     */
    private @Nullable BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        boolean solid = !context.getBlockShape(state, this, pos).isEmpty();
        if (!solid && !context.canPick(state.getFluidState())) return null;
        AABB.Entry entry = new AABB(pos).enter(from, to);
        if (entry == null) return null;
        if (entry.fraction() <= 0.0) return new BlockHitResult(from, nearest(from.x - to.x, from.y - to.y, from.z - to.z), pos);
        return new BlockHitResult(from.lerp(to, entry.fraction()), entry.face(), pos);
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        double az = Math.abs(z);
        if (ax >= ay && ax >= az) return x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y > 0 ? Direction.UP : Direction.DOWN;
        return z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // ---- entities

    /**
     * Adds an entity: posts EntityJoinLevelEvent, and adds it unless a listener cancels or it is
     * in the level already. It is seen by queries at once.
     */
    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        EntityJoinLevelEvent event = new EntityJoinLevelEvent(entity, this);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        entities.add(entity);
        return true;
    }

    /** The entities not removed, each followed by its parts. */
    private List<Entity> liveEntities() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.isRemoved()) continue;
            live.add(entity);
            if (entity.isMultipartEntity()) {
                for (PartEntity<?> part : entity.getParts()) {
                    if (!part.isRemoved()) live.add(part);
                }
            }
        }
        return live;
    }

    /** The entities in the level and not removed, parts left out. */
    public List<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.isRemoved()) all.add(entity);
        }
        return all;
    }

    /** A new, mutable list of the live entities of the class whose boxes meet the box. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (filter.test(cast)) found.add(cast);
            }
        }
        return found;
    }

    /** A new, mutable list of the live entities but one whose boxes meet the box. */
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public @Nullable Entity getEntity(int id) {
        for (Entity entity : liveEntities()) {
            if (entity.getId() == id) return entity;
        }
        return null;
    }

    public @Nullable Entity getEntity(UUID id) {
        for (Entity entity : liveEntities()) {
            if (entity.getUUID().equals(id)) return entity;
        }
        return null;
    }

    public List<Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (entity instanceof Player player) players.add(player);
        }
        return players;
    }

    public @Nullable Player getPlayerByUUID(UUID id) {
        for (Player player : players()) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }

    /** The nearest player within the distance (any distance when it is negative), by the filter. */
    public @Nullable Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> filter) {
        Player nearest = null;
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player player : players()) {
            if (!filter.test(player)) continue;
            double d = player.distanceToSqr(x, y, z);
            if (d <= best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    /**
     * The nearest player within the distance. Spectators never count; players in creative mode
     * only when creativePlayers is true.
     */
    public @Nullable Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        return getNearestPlayer(x, y, z, distance,
                e -> !e.isSpectator() && (creativePlayers || !(e instanceof Player p && p.isCreative())));
    }

    /** The nearest player to the entity within the distance, spectators left out. */
    public @Nullable Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, e -> !e.isSpectator());
    }

    // ---- what players would see and hear: the stand-in has no screen, speakers or network

    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
    }

    public void levelEvent(int type, BlockPos pos, int data) {
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    /**
     * An explosion of the given power at the point, on the server. Every entity within twice the
     * power takes explosion damage (the source entity credited) and is flung away from the point,
     * both by how close it is and how much of it the blast can see: its impact runs from 1 at the
     * point to 0 at the edge, times the share of its box's corners and centre in sight. Damage is
     * (impact² + impact) / 2 × 7 × twice the power, plus one. Blocks are not broken.
     */
    public void explode(@Nullable Entity source, double x, double y, double z, float radius,
            ExplosionInteraction interaction) {
        if (!(this instanceof ServerLevel server)) return;
        Vec3 centre = new Vec3(x, y, z);
        double reach = radius * 2.0;
        DamageSource damage = damageSources().explosion(source, source);
        for (Entity entity : getEntities(null, new AABB(centre, centre).inflate(reach + 1.0), e -> true)) {
            double distance = Math.sqrt(entity.distanceToSqr(centre)) / reach;
            if (distance > 1.0) continue;
            double impact = (1.0 - distance) * seenShare(centre, entity);
            if (impact <= 0.0) continue;
            entity.hurtServer(server, damage, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            Vec3 away = entity.position().add(0.0, entity.getEyeHeight(), 0.0).subtract(centre);
            if (away.lengthSqr() > 1.0E-8 && !entity.isRemoved()) {
                double resist = entity instanceof LivingEntity living
                        ? living.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) : 0.0;
                Vec3 fling = away.normalize().scale(impact * (1.0 - resist));
                entity.push(fling.x, fling.y, fling.z);
            }
        }
    }

    /** The share of the entity's box corners and centre that a ray from the point reaches without a block in the way. */
    private double seenShare(Vec3 centre, Entity entity) {
        AABB box = entity.getBoundingBox();
        List<Vec3> points = new ArrayList<>();
        points.add(box.getCenter());
        for (double px : new double[] {box.minX, box.maxX}) {
            for (double py : new double[] {box.minY, box.maxY}) {
                for (double pz : new double[] {box.minZ, box.maxZ}) {
                    points.add(new Vec3(px, py, pz));
                }
            }
        }
        int seen = 0;
        for (Vec3 point : points) {
            if (clip(new ClipContext(point, centre, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity))
                    .getType() == HitResult.Type.MISS) {
                seen++;
            }
        }
        return (double) seen / points.size();
    }
}
