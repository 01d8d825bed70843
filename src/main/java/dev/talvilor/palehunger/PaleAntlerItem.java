/*
 * Picks one of two abilities from how long right-click was held: an early release starts a timed
 * stealth state, and a full charge runs an area debuff that feeds the player. The stealth state is
 * a static map from player UUID to expiry game time, read and written by four game-bus handlers.
 * One handler boosts the player's next direct hit and ends the stealth, one blocks distant mobs
 * from newly targeting the player, one prunes expired entries and draws a trail, and one feeds the
 * player on kills. None of these handlers run until register has been called once.
 */
package dev.talvilor.palehunger;

import dev.talvilor.TalviLorConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Pale Antler.
 *
 *  • Stalk: hold RMB and release before {@link #CHARGE_TICKS}. The player turns
 *    invisible and fast for a configured time, mobs further than four blocks
 *    lose and cannot take them as a target (the Pale Hunger excepted), and the
 *    next direct hit is multiplied and boosted, which ends the stalk.
 *  • Howl: hold RMB for at least {@link #CHARGE_TICKS} and release. Nearby
 *    enemies are weakened, slowed and pushed away, and the player is fed for
 *    each of them, up to {@link #MAX_FED}.
 *  • Feeding: every kill by the player's own hit with the antler in the main
 *    hand restores some hunger.
 *
 * The stalk is tracked as a per-player expiry timestamp in memory only.
 */
public class PaleAntlerItem extends Item {
    /**
     * Compared with ticks held (use duration minus remaining): the sniff plays on exactly this
     * tick, and releasing at or past it howls, so holding 19 ticks stalks and holding 20 howls.
     */
    static final int CHARGE_TICKS = 20;
    /**
     * Applied after counting, so a howl that reaches 9 enemies still feeds only 6 points.
     */
    static final int MAX_FED = 6;

    /** player uuid -> gameTime when the ambush expires. Entries lapse by timestamp. */
    private static final Map<UUID, Long> STALKING = new HashMap<>();

    public PaleAntlerItem(Properties properties) {
        super(properties);
    }

    /**
     * Each call adds another copy of every listener, so this must run exactly once, from
     * PaleHunger.register.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, PaleAntlerItem::ambush);
        NeoForge.EVENT_BUS.addListener(LivingChangeTargetEvent.class, PaleAntlerItem::unseen);
        NeoForge.EVENT_BUS.addListener(LivingDeathEvent.class, PaleAntlerItem::feast);
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class, PaleAntlerItem::tickStalker);
    }

    /** Whether the player's stalk is still running. */
    public static boolean isStalking(Player player) {
        // An expired entry can stay in the map until tickStalker removes it, so the timestamp
        // comparison decides, not whether an entry is present.
        Long until = STALKING.get(player.getUUID());
        return until != null && player.level().getGameTime() < until;
    }

    // ---- input: a short hold stalks, a full charge howls ----

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // Use effectively never times out on its own and ends only on release; ticks held is 72000
        // minus remaining, e.g. remaining 71985 means 15 ticks.
        return 72000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.SPEAR;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Starting use makes the game call onUseTick every tick and releaseUsing when the button
        // is let go; all ability logic waits for release.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        int used = getUseDuration(stack, entity) - remaining;
        // The client only draws ash on every other tick of the first 20 and then returns, so the
        // sound below is played by the server alone.
        if (level.isClientSide()) {
            // pale ash around the user while charging
            if (used < CHARGE_TICKS && used % 2 == 0) {
                level.addParticle(ParticleTypes.WHITE_ASH,
                        entity.getRandomX(1.2), entity.getY() + 1.0 + entity.getRandom().nextDouble(),
                        entity.getRandomZ(1.2), 0, 0.02, 0);
            }
            return;
        }
        // Equality fires once, as the charge fills, to signal that a release will now howl.
        if (used == CHARGE_TICKS) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    PaleHunger.SNIFF.get(), SoundSource.PLAYERS, 0.8f, 1.3f);
        }
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        // Client calls and non-player users do nothing; only a server-side player triggers an
        // ability.
        if (!(level instanceof ServerLevel server) || !(entity instanceof Player player)) return true;
        int used = getUseDuration(stack, entity) - remaining;
        if (used >= CHARGE_TICKS) {
            howl(server, player, stack);
        } else {
            stalk(server, player, stack);
        }
        return true;
    }

    // ---- Stalk ----

    public static void stalk(ServerLevel level, Player player, ItemStack stack) {
        int ticks = TalviLorConfig.ANTLER_STALK_TICKS.getAsInt();
        // Stalking again overwrites the expiry, which resets the window; the effects below use the
        // same tick count, so they end together with the entry.
        STALKING.put(player.getUUID(), level.getGameTime() + ticks);
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, ticks, 0, false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, ticks, 0, false, false, true));
        // mobs already chasing from beyond four blocks lose track (the Pale Hunger excepted)
        for (Mob mob : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(32),
                m -> m.getTarget() == player)) {
            // Squared distance against 16 (4 squared): a chaser 5 blocks away (25) drops its
            // target, one 3 blocks away (9) keeps it; only mobs inside the 32-block box are
            // checked.
            if (mob.distanceToSqr(player) > 16 && !(mob instanceof PaleHungerEntity)) {
                mob.setTarget(null);
            }
        }
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, player.getX(), player.getY() + 1.0, player.getZ(),
                20, 0.6, 0.8, 0.6, 0.02);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                PaleHunger.ANTLER_STALK.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        player.getCooldowns().addCooldown(stack, TalviLorConfig.ANTLER_STALK_COOLDOWN.getAsInt());
        // Costs 2 durability; slot picks the hand so the break animation plays on the right side.
        stack.hurtAndBreak(2, player, slot(player, stack));
    }

    /** Ends the stalk and drops the invisibility + speed riding on it. */
    static void endStalk(Player player) {
        // With no entry, nothing is removed, so invisibility or speed from other sources stays
        // while the player is not stalking.
        if (STALKING.remove(player.getUUID()) == null) return;
        player.removeEffect(MobEffects.INVISIBILITY);
        player.removeEffect(MobEffects.SPEED);
    }

    // A stalking player's direct hit is multiplied and boosted before it lands; the stalk then ends.
    private static void ambush(LivingIncomingDamageEvent event) {
        // The direct entity must be the player, so arrows and other projectiles neither get the
        // bonus nor use up the stalk.
        if (!(event.getSource().getEntity() instanceof Player player)
                || event.getSource().getDirectEntity() != player) return;
        if (!(player.level() instanceof ServerLevel level) || !isStalking(player)) return;
        double mult = TalviLorConfig.ANTLER_AMBUSH_MULTIPLIER.getAsDouble();
        double bonus = TalviLorConfig.ANTLER_AMBUSH_BONUS.getAsDouble();
        // A 7-damage hit with a multiplier of 2 and a bonus of 4 becomes 7*2+4 = 18.
        event.setAmount((float) (event.getAmount() * mult + bonus));
        // Ending the stalk right after the amount is set means only this one hit is boosted.
        endStalk(player);
        LivingEntity victim = event.getEntity();
        level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                PaleHunger.BITE.get(), SoundSource.PLAYERS, 1.2f, 1.2f);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, victim.getX(), victim.getY(0.5), victim.getZ(),
                12, 0.4, 0.5, 0.4, 0.02);
        level.sendParticles(ParticleTypes.CRIT, victim.getX(), victim.getY(0.5), victim.getZ(),
                16, 0.4, 0.5, 0.4, 0.3);
    }

    // Mobs further than four blocks cannot target a stalking player.
    private static void unseen(LivingChangeTargetEvent event) {
        if (!(event.getNewAboutToBeSetTarget() instanceof Player player)) return;
        if (!isStalking(player)) return;
        // the Pale Hunger always sees through the stalk
        if (event.getEntity() instanceof PaleHungerEntity) return;
        // Cancelling keeps the mob's previous target; mobs within 4 blocks can still lock on.
        if (event.getEntity().distanceToSqr(player) > 16) event.setCanceled(true);
    }

    private static void tickStalker(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Entries are only added on the server, so the client and players who are not stalking
        // skip everything.
        if (player.level().isClientSide() || !STALKING.containsKey(player.getUUID())) return;
        // Once the timestamp has passed, only the entry is dropped; the effects had the same
        // duration and lapse by themselves.
        if (!isStalking(player)) {
            STALKING.remove(player.getUUID());
            return;
        }
        // faint smoke trail while stalking
        if (player.tickCount % 3 == 0 && player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, player.getX(), player.getY() + 0.3, player.getZ(),
                    1, 0.3, 0.1, 0.3, 0.005);
        }
    }

    // ---- Howl ----

    /**
     * Weakens, slows and pushes back nearby enemies and feeds the player for each one hit,
     * up to {@link #MAX_FED}. Returns that count.
     */
    public static int howl(ServerLevel level, Player player, ItemStack stack) {
        // The box is a cube of side 2×radius; the squared-distance check below trims it to a
        // sphere, so with radius 6 an enemy at a box corner (about 10.4 away) is skipped.
        double radius = TalviLorConfig.ANTLER_HOWL_RADIUS.getAsDouble();
        int fed = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(radius),
                o -> o != player && o.isAlive() && o instanceof Enemy)) {
            if (e.distanceToSqr(player) > radius * radius) continue;
            // Passing the player as the effect source credits the debuff to them.
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1), player);
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1), player);
            // The push vector is horizontal only; when it is almost zero (an enemy right on the
            // player) it is skipped so that a zero vector is never normalized.
            Vec3 away = e.position().subtract(player.position()).multiply(1, 0, 1);
            // The Pale Hunger is never knocked back, but it is still debuffed and still counts
            // toward feeding.
            if (away.lengthSqr() > 1.0e-4 && !(e instanceof PaleHungerEntity)) {
                away = away.normalize();
                e.push(away.x * 0.6, 0.2, away.z * 0.6);
                // Marks the entity's velocity to be sent to clients so the push shows at once.
                e.syncVelocity = true;
            }
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, e.getX(), e.getY(0.7), e.getZ(),
                    2, 0.2, 0.2, 0.2, 0.05);
            fed++;
        }
        fed = Math.min(MAX_FED, fed);
        if (fed > 0) {
            player.getFoodData().eat(fed, 0.4F);
        }
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, player.getX(), player.getY() + 1.0, player.getZ(),
                30, radius / 3, 0.5, radius / 3, 0.01);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                PaleHunger.ANTLER_HOWL.get(), SoundSource.PLAYERS, 1.6f, 1.0f);
        // Cooldown and 3 durability are charged even when no enemy was in range.
        player.getCooldowns().addCooldown(stack, TalviLorConfig.ANTLER_HOWL_COOLDOWN.getAsInt());
        stack.hurtAndBreak(3, player, slot(player, stack));
        return fed;
    }

    // ---- feeding: every kill made with the antler in the main hand restores hunger ----

    private static void feast(LivingDeathEvent event) {
        // Only kills where the player is also the direct damager count, so projectile kills do not
        // feed.
        if (!(event.getSource().getEntity() instanceof Player player)
                || event.getSource().getDirectEntity() != player) return;
        // The antler must be in the main hand; holding it in the off hand does not count.
        if (!player.getMainHandItem().is(PaleHunger.PALE_ANTLER.get())) return;
        if (player.level().isClientSide()) return;
        // Each qualifying kill restores 2 hunger points with a 0.5 saturation modifier.
        player.getFoodData().eat(2, 0.5f);
    }

    static EquipmentSlot slot(Player player, ItemStack stack) {
        // Compares by reference: off hand only when that exact stack is held there, otherwise main
        // hand.
        return player.getOffhandItem() == stack ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
    }
}
