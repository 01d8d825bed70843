/*
 * Stand-in for Minecraft's block state (net.minecraft.world.level.block.state.BlockState): a block
 * with values for its properties. Each block hands out one object per set of values.
 */
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {

    /** How a state is saved (saving is not modelled: see Codec). */
    public static final Codec<BlockState> CODEC = new Codec<>() {
    };

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    /** Made by Block.stateWith; use the block's states rather than this. */
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    /** Tag membership by the block's id. */
    public boolean is(TagKey<Block> tag) {
        return block.getKey() != null && tag.contains(block.getKey().identifier());
    }

    public boolean isAir() {
        return block.isAir();
    }

    public boolean canBeReplaced() {
        return block.isReplaceable();
    }

    public int getLightEmission() {
        return block.getLightEmission();
    }

    /** A full cube for blocks with collision, nothing otherwise. */
    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return block.hasCollision() ? Shapes.block() : Shapes.empty();
    }

    /** The outline a player aims at: a full cube for any block but air and fluids. */
    public VoxelShape getShape(Level level, BlockPos pos) {
        return block.isAir() || block.getFluid() != Fluids.EMPTY ? Shapes.empty() : Shapes.block();
    }

    /** A fluid block holds a source of its fluid; other blocks hold none. */
    public FluidState getFluidState() {
        return block.getFluid() == Fluids.EMPTY ? FluidState.EMPTY : new FluidState(block.getFluid(), true);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("No property " + property + " on " + this);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return block.stateWith(changed);
    }

    /** The state with the named property set to the value written as text (as a structure file holds it). */
    public BlockState withWritten(String name, String text) {
        for (Property<?> property : values.keySet()) {
            if (property.getName().equals(name)) return withParsed(property, text);
        }
        throw new IllegalArgumentException("No property " + name + " on " + this);
    }

    private <T extends Comparable<T>> BlockState withParsed(Property<T> property, String text) {
        T value = property.getValue(text);
        if (value == null) throw new IllegalArgumentException("Bad value " + text + " for " + property);
        return setValue(property, value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(block.getKey() == null ? "?" : block.getKey().identifier().toString());
        if (!values.isEmpty()) {
            text.append('[');
            values.entrySet().stream()
                    .map(e -> e.getKey().getName() + "=" + e.getValue())
                    .sorted()
                    .forEach(s -> text.append(text.charAt(text.length() - 1) == '[' ? "" : ",").append(s));
            text.append(']');
        }
        return text.toString();
    }
}
