/*
 * Turns the item into a ring-shaped push and damage effect around its user, run only on the
 * server. The client gets SUCCESS with no effects. The server plays the cracked toll and sends a
 * soul puff and a 32-point particle ring. It then walks the living entities inside a circle of the
 * configured radius. Non-friendly ones are damaged, every one is pushed outward, and last the
 * configured cooldown is applied.
 */
package dev.talvilor.bellwether;

import dev.talvilor.TalviLorConfig;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * The bell's heart: on use it rings a cracked bell tone that shoves back
 * nearby living entities and damages those that are not friendly, with
 * separately configured damage against the undead. Players and the user's
 * own pets are pushed but not hurt.
 */
public class HeartBellItem extends Item {

    /** Number of particles in the toll ring around the player. */
    private static final int RING_POINTS = 32;

    /**
     * Reads the config on every call, so a changed value applies on the next use.
     */
    private static double radius() { return TalviLorConfig.BELL_RADIUS.getAsDouble(); }

    public HeartBellItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }

        server.playSound(null, player.getX(), player.getY(), player.getZ(),
                Bellwether.TOLL_CRACKED.get(), SoundSource.PLAYERS,
                2.5f, 0.95f);
        server.sendParticles(ParticleTypes.SOUL, player.getX(), player.getY() + 1.0, player.getZ(),
                16, 0.4, 0.4, 0.4, 0.06);
        for (int i = 0; i < RING_POINTS; i++) {
            double a = (Math.PI * 2.0 * i) / RING_POINTS;
            // With a particle count of 0, the offsets are sent as the particle's motion. Each
            // point therefore carries a unit direction scaled by 0.55 around the ring, with the
            // configured radius in the vertical slot.
            server.sendParticles(Bellwether.TOLL_RING.get(), true, true,
                    player.getX(), player.getY() + 0.15, player.getZ(),
                    0, Math.cos(a) * 0.55f, radius(), Math.sin(a) * 0.55f, 1.0);
        }

        // The box reaches 2 blocks up and down and the radius sideways. The later horizontal
        // distance check trims its corners to a circle.
        AABB area = player.getBoundingBox().inflate(radius(), 2.0, radius());
        for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class, area,
                e -> e != player && e.isAlive())) {
            double dx = e.getX() - player.getX();
            double dz = e.getZ() - player.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > radius()) continue;

            // Any player counts as friendly. Only pets owned by the user are spared, so other
            // players' pets are damaged.
            boolean friendly = e instanceof Player
                    || (e instanceof OwnableEntity pet && pet.getOwner() == player);
            if (!friendly) {
                // Undead take their own configured damage.
                float damage = (float) (e.is(EntityTypeTags.UNDEAD)
                        ? TalviLorConfig.BELL_UNDEAD_DAMAGE.getAsDouble()
                        : TalviLorConfig.BELL_DAMAGE.getAsDouble());
                e.hurtServer(server, player.damageSources().playerAttack(player), damage);
            }
            // The push falls off with distance, from 1.6 at the centre to 0.4 at the edge. With
            // radius 6 and dist 3, it works out to 1.2 * 0.5 + 0.4 = 1.0.
            double strength = 1.2 * (1.0 - dist / radius()) + 0.4;
            // The floor of 0.001 avoids dividing by zero. An entity at the user's exact x/z gets
            // no sideways push, only the 0.35 lift.
            double len = Math.max(0.001, dist);
            e.push((dx / len) * strength, 0.35, (dz / len) * strength);
            e.syncVelocity = true;
        }

        // The cooldown applies whether or not anything was hit.
        player.getCooldowns().addCooldown(stack, TalviLorConfig.BELL_COOLDOWN.getAsInt());
        return InteractionResult.SUCCESS_SERVER;
    }
}
