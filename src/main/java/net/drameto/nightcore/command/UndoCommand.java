package net.drameto.nightcore.command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.drameto.nightcore.Nightcore;

/**
 * Puts back what a command source's last rollback replaced. Each rollback keeps only its own
 * replaced state, keyed by the source's name, and undo takes it once.
 */
public class UndoCommand {

    /** Puts the replaced state back; it runs on the server thread. */
    interface UndoAction {
        void restore() throws Exception;
    }

    private record LastRollback(String description, UndoAction action) {
    }

    private static final Map<String, LastRollback> lastRollbacks = new ConcurrentHashMap<>();

    static void remember(CommandSourceStack source, String description, UndoAction action) {
        lastRollbacks.put(source.getTextName(), new LastRollback(description, action));
    }

    public static int undo(CommandSourceStack source) {
        LastRollback last = lastRollbacks.remove(source.getTextName());
        if (last == null) {
            source.sendFailure(Component.literal("§cNothing to undo!"));
            return 0;
        }

        try {
            last.action().restore();
            source.sendSuccess(() -> Component.literal("§aUndone: " + last.description()), true);
            return 1;
        } catch (Exception e) {
            Nightcore.LOGGER.error("Failed to undo rollback", e);
            source.sendFailure(Component.literal("§cFailed to undo: " + e.getMessage()));
            return 0;
        }
    }
}
