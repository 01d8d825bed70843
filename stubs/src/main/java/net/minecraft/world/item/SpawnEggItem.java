/*
 * Stand-in for Minecraft's spawn egg (net.minecraft.world.item.SpawnEggItem): an item standing for
 * an entity type, given by Item.Properties.spawnEgg. Used on a block, it spawns one of its type
 * there: in the clicked block when nothing in it collides (grass, air), else in the block next to
 * the clicked face, standing at the bottom centre and facing a random way. One egg is used up,
 * unless the player builds instantly (creative).
 */
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class SpawnEggItem extends Item {

    public SpawnEggItem(Properties properties) {
        super(properties);
    }

    public EntityType<?> getType() {
        return getSpawnEggType();
    }

    /** The spawn happens on the server; the client only reports the use. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;
        BlockPos clicked = context.getClickedPos();
        BlockPos at = level.getBlockState(clicked).getCollisionShape(level, clicked).isEmpty()
                ? clicked : clicked.relative(context.getClickedFace());
        Entity entity = getType().create(serverLevel, EntitySpawnReason.SPAWN_ITEM_USE);
        float yaw = level.getRandom().nextFloat() * 360.0f - 180.0f;
        entity.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0.0f);
        if (entity instanceof LivingEntity living) {
            living.yHeadRot = yaw;
            living.yBodyRot = yaw;
        }
        serverLevel.addFreshEntity(entity);
        Player player = context.getPlayer();
        if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
