/*
 * Stand-in for Minecraft's block (net.minecraft.world.level.block.Block): a kind of block, known
 * by its id, with the few traits the stand-in's world reads (air, collision, replaceable, light,
 * fluid, how it slows an entity inside it, what it melts into on its scheduled tick) and the
 * states it can be in.
 */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class Block implements ItemLike {

    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    /** Every state given a number by getId, in the order they were first asked for. */
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS_BY_STATE = new HashMap<>();

    private final Properties properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;
    private Item item;

    public Block(Properties properties) {
        this.properties = properties;
        this.defaultState = stateWith(Map.of());
    }

    /** Makes the given state (one of this block's) the default, e.g. to give its properties. */
    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** The one state of this block with these property values. */
    public final BlockState stateWith(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, v));
    }

    public ResourceKey<Block> getKey() {
        return properties.id;
    }

    public boolean isAir() {
        return properties.air;
    }

    public boolean hasCollision() {
        return properties.hasCollision;
    }

    public boolean isReplaceable() {
        return properties.replaceable;
    }

    public int getLightEmission() {
        return properties.lightEmission;
    }

    public Fluid getFluid() {
        return properties.fluid;
    }

    /** What an entity inside the block keeps of its motion on each axis, or null when the block does not slow it. */
    public @Nullable Vec3 getStuckSpeedMultiplier() {
        return properties.stuckSpeed;
    }

    /** A scheduled update of the block at the position: a block that melts turns into what it melts to; others do nothing. */
    public void tick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (properties.meltsTo != null) {
            level.setBlockAndUpdate(pos, properties.meltsTo.defaultBlockState());
        }
    }

    /** The number of a state, e.g. for level events; numbers are handed out on first use. */
    public static synchronized int getId(BlockState state) {
        return IDS_BY_STATE.computeIfAbsent(state, s -> {
            STATE_IDS.add(s);
            return STATE_IDS.size() - 1;
        });
    }

    /** Set by the block's BlockItem. */
    public void setItem(Item item) {
        this.item = item;
    }

    /** The block's item, or air when it has none. */
    @Override
    public Item asItem() {
        // Reading Items first makes sure the vanilla block items exist.
        Item air = Items.AIR;
        return item != null ? item : air;
    }

    @Override
    public String toString() {
        return "Block{" + (properties.id == null ? "?" : properties.id.identifier()) + "}";
    }

    /** What a block is like. */
    public static class Properties {

        private ResourceKey<Block> id;
        private boolean air;
        private boolean hasCollision = true;
        private boolean replaceable;
        private int lightEmission;
        private Fluid fluid = Fluids.EMPTY;
        private Block meltsTo;
        private @Nullable Vec3 stuckSpeed;

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        /** Air: nothing there, no collision, replaced by anything. */
        public Properties air() {
            this.air = true;
            this.hasCollision = false;
            this.replaceable = true;
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        /** The block melts into the given one when its scheduled tick comes (frosted ice into water). */
        public Properties meltsTo(Block block) {
            this.meltsTo = block;
            return this;
        }

        /** An entity inside the block is held: it keeps only these fractions of its sideways and vertical motion. */
        public Properties slowsEntitiesInside(double sideways, double vertical) {
            this.stuckSpeed = new Vec3(sideways, vertical, sideways);
            return this;
        }

        public Properties lightLevel(int light) {
            this.lightEmission = light;
            return this;
        }

        /** A block of source fluid: no collision, replaceable. */
        public Properties liquid(Fluid fluid) {
            this.fluid = fluid;
            this.hasCollision = false;
            this.replaceable = true;
            return this;
        }
    }
}
