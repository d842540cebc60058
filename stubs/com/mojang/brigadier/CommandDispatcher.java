// Stand-in for Mojang's Brigadier (not the real library): only what NightCore and the stand-in server call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the command tree; parses command lines against it and runs them. */
public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Walks the tree one space-separated argument at a time. Parsing stops at the first place
     * no visible child accepts the input; the reader is left there, with that level's errors.
     */
    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source);
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            int start = reader.getCursor();
            if (node != root) {
                reader.skip(); // the single space after the previous argument
            }
            errors.clear();
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getRelevantNodes(reader)) {
                if (!child.canUse(source)) {
                    continue;
                }
                int cursor = reader.getCursor();
                try {
                    child.parse(reader, context);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw new CommandSyntaxException(
                                "Expected whitespace to end one argument, but found trailing data");
                    }
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    errors.put(child, e);
                    reader.setCursor(cursor);
                }
            }
            if (next == null) {
                reader.setCursor(start);
                break;
            }
            context.withCommand(next.getCommand());
            node = next;
        }
        return new ParseResults<>(context, reader, errors);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            if (!parse.getExceptions().isEmpty()) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw new CommandSyntaxException(UNKNOWN);
        }
        CommandContextBuilder<S> context = parse.getContext();
        if (context.getCommand() == null) {
            throw new CommandSyntaxException(UNKNOWN);
        }
        return context.getCommand().run(context.build(parse.getReader().getString()));
    }

    public int execute(String command, S source) throws CommandSyntaxException {
        return execute(parse(command, source));
    }
}
