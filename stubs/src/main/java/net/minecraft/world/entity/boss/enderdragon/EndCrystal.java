/*
 * Stand-in for Minecraft's end crystal (net.minecraft.world.entity.boss.enderdragon.EndCrystal): a
 * crystal that explodes (power 6) when hurt. Its explosion asks to break blocks, but the
 * stand-in's explosions break none: they only hurt and fling entities.
 */
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {

    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) {
        super(type, level);
    }

    public EndCrystal(Level level, double x, double y, double z) {
        this(EntityTypes.END_CRYSTAL, level);
        setPos(x, y, z);
    }

    /** Whether the bedrock base shows; not kept, as the stand-in draws no crystal. */
    public void setShowBottom(boolean showBottom) {
    }

    /** A crystal can be struck, by blows and by arrows alike. */
    @Override
    public boolean isPickable() {
        return true;
    }

    /** Any hit removes the crystal and sets off its explosion. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved()) return false;
        discard();
        level.explode(this, getX(), getY(), getZ(), 6.0F, Level.ExplosionInteraction.BLOCK);
        return true;
    }
}
