/*
 * Fires a silk line and, on a block hit, pulls the player toward the hit point. The server
 * raycasts blocks up to the configured range. On a miss it spawns a missed SilkLine at full range
 * along the look direction, plays a weak spit, and applies the shorter miss cooldown. On a hit it
 * spawns an anchored line, puffs cobweb particles and plays the impact sound, then adds velocity
 * toward the anchor based on distance, cancels fall distance, and applies the full cooldown plus
 * one point of durability.
 */
package dev.talvilor.stiltmother;

import dev.talvilor.TalviLorConfig;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SpinneretItem extends Item {

    /** Fallback reach (blocks). The live value is {@link dev.talvilor.TalviLorConfig#SPINNERET_RANGE},
     * read at shoot time. */
    static final double RANGE = 34;

    /** Fallback cooldowns, in ticks: an anchored cast costs more than a miss. Live values come from
     * {@link dev.talvilor.TalviLorConfig}, read at shoot time. */
    private static final int COOLDOWN = 30;
    private static final int MISS_COOLDOWN = 12;

    public SpinneretItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client does nothing here, and the line, motion and cooldown all come from the
        // server.
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS; // server-authoritative
        }
        Vec3 eye = player.getEyePosition();
        // The range is read from config on every use, and false means fluids don't stop the
        // raycast.
        HitResult hit = player.pick(dev.talvilor.TalviLorConfig.SPINNERET_RANGE.getAsDouble(), 1f, false);
        // Anything other than a block, including a miss, takes the miss branch.
        if (hit.getType() != HitResult.Type.BLOCK) {
            // The missed line's end is eye + look × range, for example 34 blocks straight ahead
            // with the default range.
            SilkLine.shoot(server, player, eye.add(player.getLookAngle().scale(dev.talvilor.TalviLorConfig.SPINNERET_RANGE.getAsDouble())),
                    false);
            server.playSound(null, player.getX(), player.getY(), player.getZ(), Stiltmother.SPIT.get(),
                    SoundSource.PLAYERS, 0.6F, 1.8F);  // the sad spit
            // Only the anchored branch uses durability, so a miss costs cooldown time alone.
            player.getCooldowns().addCooldown(stack, dev.talvilor.TalviLorConfig.SPINNERET_MISS_COOLDOWN.getAsInt());
            return InteractionResult.SUCCESS_SERVER;
        }
        Vec3 anchor = hit.getLocation();
        Vec3 line = anchor.subtract(eye);
        // The distance is measured from the eye, not the feet, and it sets how strong the pull is.
        double dist = line.length();
        SilkLine.shoot(server, player, anchor, true);
        // Cobweb puff plus the impact sound at the anchor.
        server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBWEB.defaultBlockState()),
                anchor.x, anchor.y, anchor.z, 8, 0.15, 0.15, 0.15, 0.05);
        server.playSound(null, anchor.x, anchor.y, anchor.z, Stiltmother.WEB_HIT.get(),
                SoundSource.PLAYERS, 0.7F, 1.5F);
        // Reel: pull toward the anchor scales with distance, capped at 2.6.
        double strength = Math.min(2.6, 0.7 + dist * 0.07);
        // With dist 20 the strength is 0.7 + 1.4 = 2.1. It hits the 2.6 cap from about 27.1 blocks
        // on, and then gets 0.25 of lift.
        Vec3 pull = line.normalize().scale(strength).add(0, 0.25, 0);  // small upward lift
        // The existing velocity is kept at 30% and the pull is added, so motion already under way
        // softens the reel without cancelling it.
        player.setDeltaMovement(player.getDeltaMovement().scale(0.3).add(pull));
        // Send the new velocity to the client.
        player.syncVelocity = true;
        player.fallDistance = 0;  // no fall damage from the reel
        // Whoosh at the player.
        server.playSound(null, player.getX(), player.getY(), player.getZ(), Stiltmother.SPIT.get(),
                SoundSource.PLAYERS, 0.9F, 1.5F);
        player.getCooldowns().addCooldown(stack, dev.talvilor.TalviLorConfig.SPINNERET_COOLDOWN.getAsInt());
        // The one point of damage is taken from the hand that used the item, so the right
        // equipment slot breaks when durability runs out.
        stack.hurtAndBreak(1, player, hand);
        return InteractionResult.SUCCESS_SERVER;
    }
}
