// Stand-in for Brigadier's CommandDispatcher: registers command trees and runs a line through them.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public void register(LiteralArgumentBuilder<S> command) {
        root.children.add(command.build());
    }

    /** Walks the tree word by word: a literal matches its word, else an argument reads its value. */
    public int execute(String line, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(line);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            CommandNode<S> next = null;
            String word = reader.peekWord();
            for (CommandNode<S> child : node.children) {
                if (child.type == null && child.name.equals(word)) next = child;
            }
            if (next == null) {
                // Only the first argument child is tried; Brigadier parses each candidate child
                // and keeps the best result.
                for (CommandNode<S> child : node.children) {
                    if (child.type != null) {
                        next = child;
                        break;
                    }
                }
            }
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command: " + line);
            // Brigadier skips a node whose requirement fails, giving an unknown command error
            // instead of this one.
            if (!next.requirement.test(source)) throw new CommandSyntaxException("You do not have permission to use this command");
            if (next.type == null) reader.readUnquotedString();
            else args.put(next.name, next.type.parse(reader));
            reader.skipSpace();
            node = next;
        }
        if (node.command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + line);
        return node.command.run(new CommandContext<>(source, args));
    }
}
