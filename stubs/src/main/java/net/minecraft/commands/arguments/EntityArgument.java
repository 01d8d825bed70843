/*
 * Stand-in for Minecraft's entity argument (net.minecraft.commands.arguments.EntityArgument): the
 * targets of a command, given by a selector. The stand-in knows the selector @s, the entity that
 * runs the command.
 */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {

    private EntityArgument() {
    }

    /** Any number of entities. */
    public static EntityArgument entities() {
        return new EntityArgument();
    }

    /** The entities the selector finds for the command's source; at least one, or the command fails. */
    public static List<Entity> getEntities(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<Entity> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        return found;
    }

    @Override
    public Selector parse(String word) throws CommandSyntaxException {
        if (word.equals("@s")) {
            return source -> source.getEntity() == null ? List.of() : List.of(source.getEntity());
        }
        throw new CommandSyntaxException("Unknown selector '" + word + "'");
    }

    /** A parsed selector: finds its entities when the command runs. */
    @FunctionalInterface
    public interface Selector {
        List<Entity> find(CommandSourceStack source);
    }
}
