// Stand-in for brigadier's CommandDispatcher: written from luna_npc's calls, not the real class.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the command tree and runs command lines against it: words are separated by one space,
 * literals are tried before arguments, a node whose requirement fails for the source is skipped,
 * and the first full match that ends on a node with a command runs.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Runs the command line (without leading slash) and returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = parse(root, reader, source, arguments);
        return command.run(new CommandContext<>(source, input, arguments));
    }

    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
            }
            return node.getCommand();
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                        reader.getString(), reader.getCursor());
            }
            reader.skip();
        }
        int start = reader.getCursor();
        List<CommandNode<S>> candidates = new ArrayList<>();
        node.getChildren().stream().filter(CommandNode::isLiteral).forEach(candidates::add);
        node.getChildren().stream().filter(child -> !child.isLiteral()).forEach(candidates::add);
        CommandSyntaxException best = null;
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                if (child.isLiteral()) {
                    String word = child.getName();
                    String text = reader.getString();
                    int end = start + word.length();
                    if (!text.startsWith(word, start) || (end < text.length() && text.charAt(end) != ' ')) {
                        continue;
                    }
                    reader.setCursor(end);
                } else {
                    try {
                        childArguments.put(child.getName(), child.getType().parse(reader));
                    } catch (CommandSyntaxException e) {
                        throw e.getInput() != null ? e
                                : new CommandSyntaxException(e.getRawMessage(), reader.getString(), reader.getCursor());
                    }
                }
                // The child's arguments are copied into the caller's map only after the rest of
                // the line has parsed.
                Command<S> command = parse(child, reader, source, childArguments);
                arguments.putAll(childArguments);
                return command;
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) {
                    best = e;
                }
            }
        }
        reader.setCursor(start);
        if (best != null) {
            throw best;
        }
        // An unmatched word at the root gives "Unknown or incomplete command" in this stub,
        // whereas brigadier's own dispatcher reports "Unknown command".
        throw new CommandSyntaxException(node == root ? "Unknown or incomplete command" : "Incorrect argument for command",
                reader.getString(), start);
    }
}
