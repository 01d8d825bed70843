/*
 * A scepter item that turns hold duration into one of two attacks and, while held in either hand,
 * protects its holder from fire. use() starts an effectively endless use; onUseTick gives charge
 * feedback, and releaseUsing compares the elapsed ticks against CHARGE_TICKS to choose between a
 * three-shard volley and a glass-rain zone at the aimed ground. Two global event listeners, hooked
 * by register(), carry the passive protection and a rate-limited sound cue kept in a static
 * per-UUID map.
 */
package dev.talvilor.dunesovereign;

import dev.talvilor.TalviLorConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Sun-Glass Scepter. Hold to channel:
 *
 * <ul>
 *   <li><b>Quick cast (&lt; 20 ticks)</b>: launches a triple glass-shard
 *       volley along the crosshair.</li>
 *   <li><b>Release after a full 20-tick charge</b>: calls a sun-glass
 *       rain on the spot you're aiming at.</li>
 * </ul>
 *
 * Holding the scepter also protects the bearer: a holding player's fire
 * is put out every server tick, and fire and "inside a block"
 * suffocation damage are cancelled.
 */
public class SunGlassScepterItem extends Item {
    /**
     * Ticks of holding needed for the rain; onUseTick's peak cue at 20 marks the same moment.
     */
    static final int CHARGE_TICKS = 20;

    /** Per-bearer anti-spam cooldown for the ward sound cue. */
    private static final Map<UUID, Long> LAST_WARD_SOUND = new HashMap<>();

    public SunGlassScepterItem(Properties properties) {
        super(properties);
    }

    static void register() {
        // Both listeners are global and static; until register() runs, holding the scepter gives
        // no fire protection.
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class, SunGlassScepterItem::tickHolder);
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, SunGlassScepterItem::blockHeatAndSuffocation);
    }

    /** Whether an entity is currently holding a sun-glass scepter. */
    public static boolean holdsScepter(LivingEntity entity) {
        // Either hand counts, matching the hand chosen in slot() for durability.
        return entity.getMainHandItem().is(DuneSovereign.SUN_GLASS_SCEPTER.get())
                || entity.getOffhandItem().is(DuneSovereign.SUN_GLASS_SCEPTER.get());
    }

    /** Heat resistance: a player holding the scepter has their fire put
     * out every server tick. */
    private static void tickHolder(PlayerTickEvent.Post event) {
        Player p = event.getEntity();
        // Runs for every player each tick, so the hand check comes first to return quickly.
        if (p.level().isClientSide() || !holdsScepter(p)) {
            return;
        }
        if (p.isOnFire()) {
            p.clearFire();
        }
    }

    /** With the scepter in hand, fire damage and suffocation inside a
     * wall are cancelled. */
    private static void blockHeatAndSuffocation(LivingIncomingDamageEvent event) {
        if (!holdsScepter(event.getEntity())) {
            return;
        }
        DamageSource source = event.getSource();
        // Matches the fire damage-type tag, the in-wall type, or a source whose message id is
        // "inWall"; any of the three cancels the hit.
        if (source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypes.IN_WALL)
                || "inWall".equals(source.getMsgId())) {
            event.setCanceled(true);
            // Ward cue on each blocked hit, rate-limited per bearer.
            if (event.getEntity().level() instanceof ServerLevel server) {
                // Keeps the map bounded by dropping every entry once it passes 128 bearers;
                // afterwards each bearer may hear the cue one tick earlier than the usual spacing.
                if (LAST_WARD_SOUND.size() > 128) {
                    LAST_WARD_SOUND.clear();
                }
                long now = server.getGameTime();
                Long prev = LAST_WARD_SOUND.get(event.getEntity().getUUID());
                // At most one cue per 18 game ticks per bearer, e.g. hits at game time 100 and 110
                // give one sound, a hit at 118 gives a second.
                if (prev == null || now - prev >= 18) {
                    LAST_WARD_SOUND.put(event.getEntity().getUUID(), now);
                    server.playSound(null, event.getEntity().getX(), event.getEntity().getY(0.5),
                            event.getEntity().getZ(), DuneSovereign.SCEPTER_WARD.get(),
                            SoundSource.PLAYERS, 0.55F, 1.1F + server.getRandom().nextFloat() * 0.15F);
                }
            }
        }
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // A long duration so the use does not end on its own; the charge is measured as this value
        // minus remaining.
        return 72000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.TRIDENT;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /**
     * Charge feedback: flame particles on the client, and sound cues at
     * set points of the charge on the server.
     */
    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        // E.g. remaining 71987 gives used 13, the second swell.
        int used = getUseDuration(stack, entity) - remaining;
        if (level.isClientSide()) {
            // Flames every other tick of the charge, on the client only.
            if (used % 2 == 0) {
                level.addParticle(
                        ParticleTypes.FLAME,
                        entity.getRandomX(0.9D),
                        entity.getY() + 0.6D + entity.getRandom().nextDouble(),
                        entity.getRandomZ(0.9D),
                        0.0D, 0.03D, 0.0D
                );
            }
            return;
        }
        // Two swells and a peak cue with rising pitch, each played once
        // at its threshold; the peak marks a full charge.
        if (used == 6) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    DuneSovereign.SCEPTER_WARD.get(), SoundSource.PLAYERS, 0.45F, 0.95F);
        } else if (used == 13) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    DuneSovereign.SCEPTER_WARD.get(), SoundSource.PLAYERS, 0.5F, 1.15F);
        } else if (used == CHARGE_TICKS) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    DuneSovereign.GLASS_CHARGE.get(), SoundSource.PLAYERS, 1.0F, 1.35F);
        }
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        // On the client or for a non-player user nothing is fired, and true is still returned.
        if (!(level instanceof ServerLevel server) || !(entity instanceof Player player)) {
            return true;
        }
        int used = getUseDuration(stack, entity) - remaining;
        // Releasing at used 19 fires shards, at 20 or later calls rain; both paths set a cooldown
        // and wear the stack.
        if (used >= CHARGE_TICKS) {
            callGlassRain(server, player, stack);
        } else {
            fireShards(server, player, stack);
        }
        return true;
    }

    /**
     * Triple glass-shard volley, fanned slightly sideways around the
     * look direction.
     */
    public static List<GlassShard> fireShards(ServerLevel level, Player player, ItemStack stack) {
        Vec3 look = player.getLookAngle().normalize();
        // Shards start 0.9 blocks in front of the eyes along the look direction.
        Vec3 eye = player.getEyePosition().add(look.scale(0.9D));
        // Look crossed with up gives the horizontal sideways axis; looking almost straight up or
        // down makes it nearly zero, so a fixed X axis is used instead.
        Vec3 right = look.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 1.0e-4D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.normalize();
        }
        float dmg = (float) TalviLorConfig.SCEPTER_SHARD_DAMAGE.getAsDouble();
        List<GlassShard> shards = new ArrayList<>(3);
        for (int i = -1; i <= 1; i++) {
            // Sideways offsets of -0.14, 0 and +0.14 give a fan of about 8 degrees to each side
            // once renormalized, at a speed of 1.15 per tick.
            Vec3 dir = look.add(right.scale(i * 0.14D)).normalize();
            shards.add(GlassShard.spawn(level, player, eye, dir.scale(1.15D), dmg, 2, true, false));
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                DuneSovereign.SCEPTER_CAST.get(), SoundSource.PLAYERS, 1.1f, 1.15f);
        level.sendParticles(ParticleTypes.FLAME, eye.x, eye.y, eye.z, 12, 0.2D, 0.2D, 0.2D, 0.04D);
        player.getCooldowns().addCooldown(stack, TalviLorConfig.SCEPTER_SHARD_COOLDOWN.getAsInt());
        // One durability per volley, taken from the hand that holds this stack.
        stack.hurtAndBreak(1, player, slot(player, stack));
        return shards;
    }

    /**
     * Sun-Glass Rain — a {@link GlassRainZone}, owned by the player, over
     * the ground the player is aiming at.
     */
    public static GlassRainZone callGlassRain(ServerLevel level, Player player, ItemStack stack) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        // Traces up to 24 blocks against block collision shapes and passes through fluids.
        BlockHitResult hit = level.clip(new ClipContext(
                eye, eye.add(look.scale(24.0D)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // On a miss the target is placed 8 times the horizontal look components ahead at foot
        // height; looking 60 degrees downward halves that to about 4 blocks.
        Vec3 approx = hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation()
                : player.position().add(look.x * 8.0D, 0.0D, look.z * 8.0D);
        BlockPos g = DuneSovereignFightGoal.groundBelow(level, approx, 6);
        // Settles the centre one block above the ground found within the search; without ground
        // the unadjusted point is used.
        Vec3 center = g != null ? new Vec3(approx.x, g.getY() + 1.0D, approx.z) : approx;
        float radius = (float) TalviLorConfig.SCEPTER_RAIN_RADIUS.getAsDouble();
        float dmg = (float) TalviLorConfig.SCEPTER_RAIN_DAMAGE.getAsDouble();
        GlassRainZone zone = GlassRainZone.spawn(level, player, center, radius, dmg, true);
        level.playSound(null, center.x, center.y, center.z, DuneSovereign.SCEPTER_RAIN.get(), SoundSource.PLAYERS, 1.4f, 1.0f);
        player.getCooldowns().addCooldown(stack, TalviLorConfig.SCEPTER_RAIN_COOLDOWN.getAsInt());
        // Rain costs 3 durability against the volley's 1.
        stack.hurtAndBreak(3, player, slot(player, stack));
        return zone;
    }

    static EquipmentSlot slot(Player player, ItemStack stack) {
        // Compares by reference, so only the exact stack object in the off hand counts as the off
        // hand; anything else is charged to the main hand.
        return player.getOffhandItem() == stack ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
    }
}
