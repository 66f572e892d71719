// Stand-in for brigadier (small working replacement): holds the command tree, parses a line and runs
// the command of the node it ends on; bad input gives a syntax error.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() { return root; }

    /** True when a root literal has this name. */
    public boolean hasCommand(String name) { return root.getChildren().containsKey(name); }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument", input, reader.getCursor());
                reader.skipWhitespace();
            }
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            // The first child, in insertion order, that parses and ends at a space or the line's
            // end wins; brigadier instead parses every relevant child and keeps the best result,
            // trying a matching literal ahead of arguments.
            for (CommandNode<S> child : node.getChildren().values()) {
                if (!child.canUse(source)) continue;
                int start = reader.getCursor();
                try {
                    Object value = child.parse(reader);
                    if (value == null) continue;
                    if (reader.canRead() && reader.peek() != ' ') {
                        reader.setCursor(start);
                        continue;
                    }
                    if (!child.isLiteral()) arguments.put(child.getName(), value);
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    reader.setCursor(start);
                    failure = e;
                }
            }
            if (next == null) {
                if (failure != null) throw failure;
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, reader.getCursor());
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
