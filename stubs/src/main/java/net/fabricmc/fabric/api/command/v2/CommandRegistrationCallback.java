/*
 * Stand-in for Fabric's CommandRegistrationCallback: where mods add their command trees.
 */
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;

public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>(ls -> (dispatcher, registryAccess, environment) ->
            ls.forEach(l -> l.register(dispatcher, registryAccess, environment)));

    /**
     * The second parameter is a RegistryAccess in this stub, where Fabric passes a
     * CommandBuildContext.
     */
    void register(CommandDispatcher<CommandSourceStack> dispatcher, RegistryAccess registryAccess, Commands.CommandSelection environment);
}
