/*
 * Stand-in for Minecraft's entity (net.minecraft.world.entity.Entity), reduced to what the mod calls.
 * An entity keeps its state in plain fields: level, type, id and UUID, position with the previous
 * tick's position, rotation, motion, a bounding box made from its dimensions, flags, fire and
 * frost counters, air, a custom name, riding links and its removal reason. The synced data is
 * built in the constructor through defineSynchedData. Each tick the level runs tick(), whose base
 * part runs down the hurt cooldown, fire and frost and applies water and lava; move() shifts the
 * box and stops it at blocks with a collision shape, stepping up low ledges.
 */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jspecify.annotations.Nullable;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final int TICKS_REQUIRED_TO_FREEZE = 140;
    private static final int MAX_AIR_SUPPLY = 300;
    /** Lava sets an entity alight for this long and hurts it this much each tick. */
    private static final float LAVA_BURN_SECONDS = 15.0F;
    private static final float LAVA_DAMAGE = 4.0F;
    /** How far under the world's bottom an entity may fall before it is lost. */
    private static final int BELOW_WORLD = 64;
    /** How hard two overlapping entities shove each other apart each tick. */
    private static final double PUSH_STRENGTH = 0.05;

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        /** True when the entity is gone for good rather than unloaded or moved. */
        public boolean shouldDestroy() {
            return destroy;
        }
    }

    private final EntityType<?> type;
    private final Level level;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();

    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    private EntityDimensions dimensions;
    private AABB bb;

    public int tickCount;
    public boolean noPhysics;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public double fallDistance;
    /** Set when the velocity changed and should be sent to the clients. */
    public boolean syncVelocity;
    /** Set when the entity was given an impulse that should be sent to the clients. */
    public boolean needsSync;
    /** Ticks of the hurt cooldown still to run. */
    public int damageCooldownTime;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private Pose pose = Pose.STANDING;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply;
    private Vec3 stuckSpeedMultiplier = Vec3.ZERO;
    private @Nullable Component customName;
    private @Nullable Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private @Nullable RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.bb = makeBoundingBox();
        this.airSupply = getMaxAirSupply();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    // ---- identity ----

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    /** True when the other entity is this one (parts answer for their parent too). */
    public boolean is(Entity other) {
        return this == other;
    }

    /** True when the entity's type is in the tag. */
    public boolean is(TagKey<EntityType<?>> tag) {
        return tag.contains(type.getId());
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    /**
     * The server decides every entity's motion in the stand-in (players included, as nothing steers
     * them from a client); a client copy follows what the server sends.
     */
    public boolean isLocalInstanceAuthoritative() {
        return !level.isClientSide();
    }

    // ---- synced data and saving ----

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    /** An event the server broadcast for this entity (Level.broadcastEntityEvent), on its client copy; the base does nothing. */
    public void handleEntityEvent(byte event) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    public boolean shouldBeSaved() {
        return removalReason == null || !removalReason.shouldDestroy();
    }

    /** A client copy takes the id, UUID, position, rotation and velocity the server sent. */
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        snapTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        setDeltaMovement(packet.getMovement());
        setId(packet.getId());
        setUUID(packet.getUUID());
    }

    public void startSeenByPlayer(ServerPlayer player) {
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    // ---- ticking ----

    /** One tick of the entity (the level raised tickCount just before); a plain entity runs its base tick. */
    public void tick() {
        baseTick();
    }

    /**
     * What every entity does each tick: the hurt cooldown runs down; water puts out fire and ends a
     * fall; lava sets it alight (fire-immune entities excepted) and hurts it; fire burns a point of
     * damage each second until it runs out; frost thaws two ticks at a time, and a fully frozen
     * entity takes a point of freezing damage every two seconds; far below the world it is lost.
     */
    public void baseTick() {
        if (damageCooldownTime > 0) {
            damageCooldownTime--;
        }
        ServerLevel server = level instanceof ServerLevel s ? s : null;
        if (isInWater()) {
            clearFire();
            resetFallDistance();
        }
        if (isInLava()) {
            if (!fireImmune()) {
                igniteForSeconds(LAVA_BURN_SECONDS);
            }
            if (server != null) {
                hurtServer(server, damageSources().lava(), LAVA_DAMAGE);
            }
        }
        if (remainingFireTicks > 0) {
            if (fireImmune()) {
                remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            } else {
                if (server != null && remainingFireTicks % 20 == 0) {
                    hurtServer(server, damageSources().onFire(), 1.0F);
                }
                remainingFireTicks--;
            }
        }
        if (ticksFrozen > 0) {
            if (server != null && canFreeze() && isFullyFrozen() && tickCount % 40 == 0) {
                hurtServer(server, damageSources().freeze(), 1.0F);
            }
            ticksFrozen = Math.max(0, ticksFrozen - 2);
        }
        if (server != null && getY() < level.getMinY() - BELOW_WORLD) {
            onBelowWorld(server);
        }
    }

    /** An entity fallen far below the world is gone. */
    protected void onBelowWorld(ServerLevel level) {
        discard();
    }

    /** Keeps this tick's position and rotation as the previous tick's; the level does so before each tick. */
    public void setOldPosAndRot() {
        this.xo = this.xOld = position.x;
        this.yo = this.yOld = position.y;
        this.zo = this.zOld = position.z;
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    /** Whether fire and lava leave the entity unburnt: its type says so. */
    public boolean fireImmune() {
        return type.fireImmune();
    }

    // ---- position and rotation ----

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    /** The height at the given fraction of the entity's height above its feet. */
    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    /** A random x within the entity's width times the scale, around its centre. */
    public double getRandomX(double scale) {
        return position.x + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale;
    }

    public double getRandomZ(double scale) {
        return position.z + getBbWidth() * (2.0 * random.nextDouble() - 1.0) * scale;
    }

    public int getBlockX() {
        return (int) Math.floor(position.x);
    }

    public int getBlockY() {
        return (int) Math.floor(position.y);
    }

    public int getBlockZ() {
        return (int) Math.floor(position.z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = makeBoundingBox();
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Places the entity with the given rotation, with no movement from the previous tick. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z, getYRot(), getXRot());
    }

    /** The position between the previous tick's and this one's. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, position.x), Mth.lerp(partialTick, yo, position.y),
                Mth.lerp(partialTick, zo, position.z));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = xRot;
        }
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, position.y + getEyeHeight(), position.z);
    }

    public Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0.0, getEyeHeight(), 0.0);
    }

    /** The unit vector the entity looks along, from its rotation between the previous tick and this one. */
    public Vec3 getViewVector(float partialTick) {
        float pitch = Mth.lerp(partialTick, xRotO, xRot);
        float yaw = Mth.lerp(partialTick, yRotO, yRot);
        return Vec3.directionFromRotation(pitch, yaw);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    /** The first block the entity's view meets within the range (outline shapes). */
    public HitResult pick(double range, float partialTick, boolean hitFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(range));
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x;
        double dy = position.y - y;
        double dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- size and box ----

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    /** Takes the dimensions for the current pose again; keeps the old ones while none are given. */
    public void refreshDimensions() {
        EntityDimensions fresh = getDimensions(pose);
        if (fresh != null) {
            this.dimensions = fresh;
            this.bb = makeBoundingBox();
        }
    }

    private AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position.x, position.y, position.z);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    /** Adds to the motion. */
    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        this.needsSync = true;
    }

    /**
     * Pushed apart from another entity whose box overlaps this one: each gets a small shove away
     * from the other (weaker the further apart they are), unless pushing is off for it.
     */
    public void push(Entity other) {
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double dist = Math.max(Math.abs(dx), Math.abs(dz));
        if (dist < 0.01) {
            return;
        }
        double scale = Math.min(1.0, 1.0 / dist) * PUSH_STRENGTH / dist;
        if (!isPassenger() && isPushable()) {
            push(-dx * scale, 0.0, -dz * scale);
        }
        if (!other.isPassenger() && other.isPushable()) {
            other.push(dx * scale, 0.0, dz * scale);
        }
    }

    /**
     * Shifts the entity by the motion. Without noPhysics the box stops at blocks with a collision
     * shape (each axis in turn, y first), climbs ledges up to the step height when it walks into
     * them on the ground, and sets the collision flags and onGround; the motion along a blocked axis
     * ends. A block that holds the entity fast (a cobweb) slows the next move and ends the motion.
     */
    public void move(MoverType type, Vec3 motion) {
        if (noPhysics) {
            setPos(position.x + motion.x, position.y + motion.y, position.z + motion.z);
            this.horizontalCollision = false;
            this.verticalCollision = false;
            this.onGround = false;
            return;
        }
        if (stuckSpeedMultiplier.lengthSqr() > 1.0E-7) {
            motion = motion.multiply(stuckSpeedMultiplier.x, stuckSpeedMultiplier.y, stuckSpeedMultiplier.z);
            this.stuckSpeedMultiplier = Vec3.ZERO;
            setDeltaMovement(Vec3.ZERO);
        }
        Vec3 moved = collide(motion);
        setPos(position.x + moved.x, position.y + moved.y, position.z + moved.z);
        boolean blockedX = Math.abs(moved.x - motion.x) > 1.0E-5;
        boolean blockedZ = Math.abs(moved.z - motion.z) > 1.0E-5;
        boolean blockedY = Math.abs(moved.y - motion.y) > 1.0E-5;
        this.horizontalCollision = blockedX || blockedZ;
        this.verticalCollision = blockedY;
        this.onGround = blockedY && motion.y < 0.0;
        BlockPos below = BlockPos.containing(position.x, position.y - 0.2, position.z);
        checkFallDamage(moved.y, onGround, level.getBlockState(below), below);
        Vec3 v = getDeltaMovement();
        if (blockedX || blockedY || blockedZ) {
            setDeltaMovement(blockedX ? 0.0 : v.x, blockedY ? 0.0 : v.y, blockedZ ? 0.0 : v.z);
        }
        checkInsideBlocks();
    }

    /** How high a ledge the entity walks up without jumping. */
    public float maxUpStep() {
        return 0.0F;
    }

    /** The motion left once the blocks in the way have stopped it, with a step up a ledge if that gets further. */
    private Vec3 collide(Vec3 motion) {
        AABB box = getBoundingBox();
        Vec3 moved = collideWith(box, motion);
        float step = maxUpStep();
        boolean blockedSideways = moved.x != motion.x || moved.z != motion.z;
        boolean landing = onGround || motion.y < 0.0 && moved.y != motion.y;
        if (step > 0.0F && blockedSideways && landing) {
            Vec3 up = collideWith(box, new Vec3(0.0, step, 0.0));
            AABB raised = box.move(up);
            Vec3 across = collideWith(raised, new Vec3(motion.x, 0.0, motion.z));
            AABB over = raised.move(across);
            Vec3 down = collideWith(over, new Vec3(0.0, -up.y + Math.min(0.0, motion.y), 0.0));
            Vec3 stepped = new Vec3(across.x, up.y + down.y, across.z);
            if (stepped.horizontalDistanceSqr() > moved.horizontalDistanceSqr() + 1.0E-7) {
                return stepped;
            }
        }
        return moved;
    }

    /** Moves the box along y, then x, then z, each as far as the block boxes ahead allow. */
    private Vec3 collideWith(AABB box, Vec3 motion) {
        List<AABB> walls = new ArrayList<>();
        for (BlockPos pos : blocksIn(box.expandTowards(motion).inflate(1.0E-7))) {
            for (AABB part : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) {
                walls.add(part.move(pos.getX(), pos.getY(), pos.getZ()));
            }
        }
        double dy = clipAxis(walls, box, motion.y, 1);
        box = box.move(0.0, dy, 0.0);
        double dx = clipAxis(walls, box, motion.x, 0);
        box = box.move(dx, 0.0, 0.0);
        double dz = clipAxis(walls, box, motion.z, 2);
        return new Vec3(dx, dy, dz);
    }

    /** How far the box may go along the axis (0 x, 1 y, 2 z) before it meets a wall ahead of it. */
    private static double clipAxis(List<AABB> walls, AABB box, double offset, int axis) {
        if (offset == 0.0) {
            return 0.0;
        }
        double[] lo = {box.minX, box.minY, box.minZ};
        double[] hi = {box.maxX, box.maxY, box.maxZ};
        for (AABB wall : walls) {
            double[] wlo = {wall.minX, wall.minY, wall.minZ};
            double[] whi = {wall.maxX, wall.maxY, wall.maxZ};
            boolean across = true;
            for (int other = 0; other < 3; other++) {
                if (other != axis && (whi[other] <= lo[other] + 1.0E-7 || wlo[other] >= hi[other] - 1.0E-7)) {
                    across = false;
                }
            }
            if (!across) {
                continue;
            }
            if (offset > 0.0 && wlo[axis] >= hi[axis] - 1.0E-7) {
                offset = Math.min(offset, wlo[axis] - hi[axis]);
            } else if (offset < 0.0 && whi[axis] <= lo[axis] + 1.0E-7) {
                offset = Math.max(offset, whi[axis] - lo[axis]);
            }
        }
        return offset;
    }

    /** Blocks the box is inside act on the entity: one that slows entities inside (a cobweb) holds it fast. */
    protected void checkInsideBlocks() {
        for (BlockPos pos : blocksIn(getBoundingBox().deflate(1.0E-3))) {
            BlockState state = level.getBlockState(pos);
            Vec3 slowdown = state.getBlock().getStuckSpeedMultiplier();
            if (slowdown != null) {
                makeStuckInBlock(state, slowdown);
            }
        }
    }

    /** Every block a box overlaps, as one cursor moved along (take immutable() to keep a position). */
    private static Iterable<BlockPos> blocksIn(AABB box) {
        return BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ));
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0;
    }

    /**
     * Keeps count of the fall: a downward move adds to the fall distance, and landing ends the fall,
     * after causeFallDamage has had it.
     */
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            if (fallDistance > 0.0) {
                causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            }
            resetFallDistance();
        } else if (y < 0.0) {
            fallDistance -= y;
        }
    }

    /** What landing after a fall does; a plain entity takes no harm. Returns whether it was hurt. */
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        return false;
    }

    /** Keeps the slow-down of a block the entity is stuck in (cobweb-like), and ends any fall. */
    public void makeStuckInBlock(BlockState state, Vec3 speedMultiplier) {
        resetFallDistance();
        this.stuckSpeedMultiplier = speedMultiplier;
    }

    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    // ---- fluids, fire, frost and air ----

    public boolean isInWater() {
        return isInFluid(FluidTags.WATER);
    }

    public boolean isInLava() {
        return isInFluid(FluidTags.LAVA);
    }

    /** True when a block the box overlaps holds a fluid of the tag. */
    private boolean isInFluid(TagKey<Fluid> tag) {
        for (BlockPos pos : blocksIn(getBoundingBox())) {
            if (level.getFluidState(pos).is(tag)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPushedByFluid() {
        return true;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    /** Sets the entity burning for at least the given time. */
    public void igniteForSeconds(float seconds) {
        setRemainingFireTicks(Math.max(remainingFireTicks, (int) (seconds * 20.0F)));
    }

    public void clearFire() {
        setRemainingFireTicks(0);
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        this.ticksFrozen = ticks;
    }

    /** Frozen ticks after which the entity counts as fully frozen. */
    public int getTicksRequiredToFreeze() {
        return TICKS_REQUIRED_TO_FREEZE;
    }

    public boolean isFullyFrozen() {
        return ticksFrozen >= getTicksRequiredToFreeze();
    }

    public boolean canFreeze() {
        return true;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        this.airSupply = air;
    }

    public int getMaxAirSupply() {
        return MAX_AIR_SUPPLY;
    }

    // ---- flags and pose ----

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public boolean isCrouching() {
        return pose == Pose.CROUCHING;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /** Whether the entity sprints; not kept, as nothing here asks and sprinting changes no speed. */
    public void setSprinting(boolean sprinting) {
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        return true;
    }

    public @Nullable ItemStack getPickResult() {
        return null;
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    /** Sound output is not part of the stand-in. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    // ---- names ----

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    public @Nullable Component getCustomName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    // ---- allies, riding, portals ----

    /** True when either side counts the other as an ally. */
    public boolean isAlliedTo(Entity other) {
        return considersEntityAsAlly(other) || other.considersEntityAsAlly(this);
    }

    protected boolean considersEntityAsAlly(Entity other) {
        return false;
    }

    public @Nullable Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) {
            passenger.stopRiding();
        }
    }

    protected boolean canRide(Entity vehicle) {
        return true;
    }

    public boolean canUsePortal(boolean allowPassengers) {
        return (allowPassengers || !isPassenger()) && isAlive();
    }

    // ---- multipart ----

    public boolean isMultipartEntity() {
        return false;
    }

    /** The hitbox parts of a multipart entity, or null for an entity of one box. */
    public PartEntity<?> @Nullable [] getParts() {
        return null;
    }

    // ---- damage ----

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    /**
     * A removed entity ignores damage; an invulnerable one all but damage that bypasses
     * invulnerability; a fire-immune one fire damage.
     */
    public boolean isInvulnerableToBase(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || fireImmune() && source.is(DamageTypeTags.IS_FIRE);
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerableToBase(source);
    }

    public void setInvulnerableTime(int ticks) {
        this.damageCooldownTime = ticks;
    }

    // ---- removal ----

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public @Nullable RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        ejectPassengers();
        stopRiding();
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }
}
