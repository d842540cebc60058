// Stand-in for Mojang's Brigadier (not the real library): only what NightCore and the stand-in server call.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    String getRemaining();

    boolean canRead();

    char peek();
}
