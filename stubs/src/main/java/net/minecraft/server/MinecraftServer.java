/*
 * Stand-in for Minecraft's server (net.minecraft.server.MinecraftServer): holds the server's
 * commands and its levels (made on first use, one per dimension) and runs the game's tick: each
 * server tick ticks every level once.
 */
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class MinecraftServer {

    /** The type of each dimension a level can be made for. */
    private static final Map<ResourceKey<Level>, DimensionType> DIMENSION_TYPES = Map.of(
            Level.OVERWORLD, DimensionType.OVERWORLD, Level.NETHER, DimensionType.NETHER);

    private final Commands commands;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    public MinecraftServer(Commands commands) {
        this.commands = commands;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The level of the dimension: the overworld or the nether, made when first asked for. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> {
            DimensionType type = DIMENSION_TYPES.get(key);
            if (type == null) throw new IllegalArgumentException("No dimension " + key);
            return new ServerLevel(this, key, type);
        });
    }

    public ServerLevel overworld() {
        return getLevel(Level.OVERWORLD);
    }

    /** One game tick: every level ticks. */
    public void tickServer() {
        for (ServerLevel level : List.copyOf(levels.values())) {
            level.tick();
        }
    }
}
