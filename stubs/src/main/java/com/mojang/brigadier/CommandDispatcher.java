/*
 * Stand-in for Brigadier's CommandDispatcher: holds the registered command trees and runs a typed
 * line by walking its words through them, literals first, then arguments parsed by their type. A
 * node whose requirement fails is invisible to the source, as in Brigadier.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(ArgumentBuilder<S> root) {
        roots.add(root);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Words are split on whitespace, so no argument can hold a space; Brigadier reads the line
        // with a StringReader, and its string types accept quoted text.
        String[] words = input.trim().split("\\s+");
        Map<String, Object> args = new HashMap<>();
        List<ArgumentBuilder<S>> children = roots;
        ArgumentBuilder<S> node = null;
        for (String word : words) {
            ArgumentBuilder<S> next = null;
            CommandSyntaxException parseError = null;
            for (ArgumentBuilder<S> child : children) {
                if (!child.getRequirement().test(source)) continue;
                if (child.getType() == null) {
                    if (child.getName().equals(word)) {
                        next = child;
                        break;
                    }
                } else if (next == null) {
                    try {
                        args.put(child.getName(), child.getType().parse(word));
                        next = child;
                    } catch (CommandSyntaxException e) {
                        parseError = e;
                    }
                }
            }
            if (next == null) {
                if (parseError != null) throw parseError;
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + input + "<--[HERE]");
            }
            node = next;
            children = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + input + "<--[HERE]");
        }
        return node.getCommand().run(new CommandContext<>(source, args));
    }
}
