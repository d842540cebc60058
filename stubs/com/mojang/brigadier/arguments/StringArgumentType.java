// Stand-in for Mojang's Brigadier (not the real library): only what NightCore and the stand-in server call.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A single unquoted word, or (for {@link #string()}) a word or a "quoted string". */
public class StringArgumentType implements ArgumentType<String> {
    private final boolean quotable;

    private StringArgumentType(boolean quotable) {
        this.quotable = quotable;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String result = quotable ? reader.readString() : reader.readUnquotedString();
        if (reader.getCursor() == start || reader.canRead() && reader.peek() != ' ') {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid string character");
        }
        return result;
    }
}
