/*
 * An entity without physics that cannot be damaged or saved, runs a timed summoning over
 * ARRIVAL_TICK ticks and then removes itself. Each server tick it sends smoke on a ring that
 * shrinks toward the circle. At fixed ticks it plays snaps, a whisper to the summoner and a
 * breath, and at the last tick arrive spawns the Pale Hunger. The summoner is kept only as a UUID
 * set by setup and is looked up again every tick, so the rite still finishes if they are gone.
 * groundBelow is shared with HungerEffigyItem, while behind and roomAbove choose where the Hunger
 * lands.
 */
package dev.talvilor.palehunger;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The summoning rite, planted where the effigy was held up.
 *
 * Sounds play around the circle while it closes in; at ARRIVAL_TICK the Pale Hunger arrives behind the
 * summoner, or at the circle when there is no summoner or no room behind them.
 */
public class HungerRite extends Entity {

    /**
     * Compared against the zero-based rite tick, so arrival comes on the rite's 171st tick, about
     * 8.5 seconds in.
     */
    static final int ARRIVAL_TICK = 170;

    @Nullable
    private UUID summoner;

    public HungerRite(EntityType<? extends HungerRite> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    void setup(Player player) {
        this.summoner = player.getUUID();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        int t = tickCount - 1; // rite ticks counted from zero
        // getPlayerByUUID searches only this level's players, so a summoner who left reads as null
        // and the arrival falls back to the circle.
        Player summoner = this.summoner == null ? null : level.getPlayerByUUID(this.summoner);

        // smoke drifting inward on a shrinking ring around the circle
        double ring = Math.max(3.0, 18.0 - t / 10.0);
        // The ring radius shrinks by one block every 10 ticks from 18; for example, t = 100 gives
        // 8.0, and it holds at 3 from t = 150 on.
        for (int i = 0; i < 6; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            // With a count of 0, sendParticles treats the offsets as a motion vector, so each puff
            // drifts toward the centre at 0.05 per tick and slightly upward.
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    getX() + Math.cos(a) * ring, getY() + random.nextDouble() * 2.5, getZ() + Math.sin(a) * ring,
                    0, -Math.cos(a) * 0.05, 0.005, -Math.sin(a) * 0.05, 1.0);
        }
        if (t % 4 == 0) {
            level.sendParticles(ParticleTypes.WHITE_ASH, getX(), getY() + 0.8, getZ(), 6, 0.3, 0.5, 0.3, 0.01);
        }

        // snaps from around the circle, closing in
        if (t == 30 || t == 65 || t == 95 || t == 120 || t == 140) {
            double a = random.nextDouble() * Math.PI * 2;
            // Snaps come nearer as t grows: at t = 30 they sound 18.25 blocks out, and at t = 140
            // only 4.5.
            double d = 22.0 - t / 8.0;
            level.playSound(null, getX() + Math.cos(a) * d, getY() + 1.0, getZ() + Math.sin(a) * d,
                    PaleHunger.SNAP.get(), SoundSource.HOSTILE, 2.0F, 0.8F);
        }

        // a whisper to the summoner
        if (t == 80 && summoner instanceof ServerPlayer player) {
            // Only a ServerPlayer gets the whisper, which carries the player's own name as its
            // argument.
            player.sendOverlayMessage(Component.translatable("message.forsaken_bosses.pale_hunger.whisper.0",
                    player.getName()).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            level.playSound(null, player.getX(), player.getY(), player.getZ(), PaleHunger.WHISPER.get(), SoundSource.HOSTILE, 1.0F, 0.8F);
        }

        // a breath from the circle
        if (t == 130) {
            level.playSound(null, getX(), getY(), getZ(), PaleHunger.BREATH.get(), SoundSource.HOSTILE, 2.5F, 0.6F);
        }

        // Discarding right after arrive ends the rite even when the Hunger failed to spawn, so the
        // sequence never repeats.
        if (t >= ARRIVAL_TICK) {
            arrive(level, summoner);
            discard();
        }
    }

    private void arrive(ServerLevel level, @Nullable Player summoner) {
        // When create yields null, nothing spawns, and tick still discards the rite.
        PaleHungerEntity hunger = PaleHunger.PALE_HUNGER.get().create(level, EntitySpawnReason.TRIGGERED);
        if (hunger == null) {
            return;
        }
        // The circle is used both when there is no summoner and when behind finds no roomy ground.
        Vec3 at = summoner != null ? behind(level, summoner) : null;
        if (at == null) {
            at = position();
        }
        // atan2 gives the direction from the spawn point to the summoner in radians; the factor
        // converts it to degrees, and subtracting 90 turns it into Minecraft yaw, so the Hunger
        // faces the summoner.
        float yaw = summoner != null
                ? (float) (Mth.atan2(summoner.getZ() - at.z, summoner.getX() - at.x) * 57.2957763671875) - 90.0F
                : random.nextFloat() * 360.0F;
        hunger.snapTo(at.x, at.y, at.z, yaw, 0.0F);
        hunger.yBodyRot = yaw;
        hunger.yHeadRot = yaw;
        // Persistence keeps the summoned Hunger from despawning like an ordinary mob.
        hunger.setPersistenceRequired();
        // A creative or spectator summoner still gets the Hunger but is not made its target.
        if (summoner != null && !summoner.isCreative() && !summoner.isSpectator()) {
            hunger.setTarget(summoner);
        }
        level.addFreshEntity(hunger);

        // arrival howl, smoke and ash, and darkness for nearby players
        PaleHunger.howl(level, at.x, at.y + 4.0, at.z, 6.0F, 0.65F);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, at.y + 2, at.z, 60, 1.5, 2.0, 1.5, 0.03);
        level.sendParticles(ParticleTypes.WHITE_ASH, at.x, at.y + 2, at.z, 120, 2.0, 2.5, 2.0, 0.05);
        // Darkness lasts 60 ticks and reaches players within 24 blocks of the Hunger's bounding
        // box, except creative and spectator players.
        for (Player p : level.getEntitiesOfClass(Player.class, hunger.getBoundingBox().inflate(24.0), LivingEntity::isAlive)) {
            if (!p.isCreative() && !p.isSpectator()) {
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0));
            }
        }
        // This last ash marks the circle itself, which can lie well away from where the Hunger
        // appeared.
        level.sendParticles(ParticleTypes.WHITE_ASH, getX(), getY() + 0.5, getZ(), 30, 0.3, 0.4, 0.3, 0.05);
    }

    /**
     * A spot on the ground behind the player with headroom clear, or null when none is found.
     */
    @Nullable
    static Vec3 behind(ServerLevel level, Player player) {
        // A pitch of 0 and the yaw plus 180 give a horizontal unit vector pointing straight behind
        // the player.
        Vec3 back = Vec3.directionFromRotation(0.0F, player.getYRot() + 180.0F);
        // Twenty-one candidates are tried in order: 12 blocks first, then 9, then 14. At each
        // distance the search goes straight back first, then fans out by 30 degrees to alternate
        // sides, and the first candidate that passes is used.
        for (double dist : new double[]{12, 9, 14}) {
            for (double angle : new double[]{0, 30, -30, 60, -60, 90, -90}) {
                double rad = Math.toRadians(angle);
                // A rotation about the vertical axis; at angle 90 the back vector (0, 0, 1)
                // becomes (-1, 0, 0).
                Vec3 dir = new Vec3(
                        back.x * Math.cos(rad) - back.z * Math.sin(rad),
                        0,
                        back.x * Math.sin(rad) + back.z * Math.cos(rad));
                // The ground search spans five blocks above to five below each candidate, so
                // slopes and steps are tolerated.
                BlockPos ground = groundBelow(level, player.position().add(dir.scale(dist)), 5);
                if (ground != null && roomAbove(level, ground)) {
                    // The spawn point is the centre of the top face of the ground block.
                    return new Vec3(ground.getX() + 0.5, ground.getY() + 1, ground.getZ() + 0.5);
                }
            }
        }
        return null;
    }

    /** Three by three wide and six high above the ground, free of anything with collision. */
    static boolean roomAbove(ServerLevel level, BlockPos ground) {
        // 54 positions are checked, one to six blocks above the ground, and the first with any
        // collision shape fails the test; the ground layer itself is not inspected.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = 1; y <= 6; y++) {
                    BlockPos p = ground.offset(x, y, z);
                    if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Searches downward from range above p for a solid block with a passable block above it. */
    @Nullable
    static BlockPos groundBelow(ServerLevel level, Vec3 p, int range) {
        // Scanning starts at the block containing the point raised by range and covers range * 2 +
        // 1 blocks; for example, range 3 at y = 64.5 checks y 67 down to 61.
        BlockPos.MutableBlockPos m = BlockPos.containing(p.x, p.y + range, p.z).mutable();
        for (int i = 0; i <= range * 2; i++) {
            BlockState state = level.getBlockState(m);
            // The first match from the top wins, so the highest floor within the window is chosen;
            // any block with a collision shape, such as a fence or slab, counts as ground.
            if (!state.getCollisionShape(level, m).isEmpty()
                    && level.getBlockState(m.above()).getCollisionShape(level, m.above()).isEmpty()) {
                // m is mutable and moves during the scan, so an immutable copy is returned.
                return m.immutable();
            }
            m.move(0, -1, 0);
        }
        return null;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so a rite in an unloaded chunk or on a stopped server is lost,
        // along with its summoner UUID.
        return false;
    }

    /**
     * There is nothing to read or write, since the rite is never saved.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    // The rite cannot be damaged.
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false;
    }
}
