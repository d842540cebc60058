/*
 * Builds the Brigadier command tree for the operator-only /nc command and turns each parsed path
 * into a call on a handler class or on StorageSetupManager. Each executes lambda reads its typed
 * arguments from the context, checks that the sender is a ServerPlayer where the handler needs
 * one, and returns the handler's result; 0 tells Brigadier the command did nothing. Most
 * subcommands first let StorageSetupManager.showWizardIfNeeded stop the command, but storage
 * select and the inspect block, player and entity paths skip that check. register has to run
 * against the server's dispatcher before any /nc input is parsed.
 */
package net.drameto.nightcore.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.drameto.nightcore.database.StorageSetupManager;

/**
 * Holds no state, and register is its only member, so it can be called again for each new
 * dispatcher without side effects here.
 */
public class NightCoreCommands {

    /**
     * The permission check sits on the root literal, so it covers every child node. A source below
     * level 2 cannot reach any /nc path, including the restore buttons that PlayerCommand builds,
     * because those buttons run an /nc command as whoever clicks them.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The whole tree is built as one nested expression and registered in a single call. Each
        // then() attaches a child to the node just before it, so the closing parentheses decide
        // which literal an argument belongs to.
        dispatcher.register(
                Commands.literal("nc")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS)) // OP level 2
                        // /nc storage select <type>
                        .then(Commands.literal("storage")
                                .then(Commands.literal("select")
                                        .then(Commands.argument("type", StringArgumentType.word())
                                                .executes(context -> {
                                                    // The console and command blocks have no entity, or
                                                    // an entity that is not a player, so they get this
                                                    // failure and a 0 result. The storage choice is
                                                    // never touched for them.
                                                    var entity = context.getSource().getEntity();
                                                    if (!(entity instanceof ServerPlayer player)) {
                                                        context.getSource().sendFailure(
                                                                Component.literal("§cOnly players can run this command.")
                                                        );
                                                        return 0;
                                                    }
                                                    // word() stops at the first space and accepts no
                                                    // quotes, so a storage type must be one token.
                                                    // Checking whether that token names a real storage
                                                    // type is left to selectStorage.
                                                    String type = StringArgumentType.getString(context, "type");
                                                    StorageSetupManager.selectStorage(player, type);
                                                    return 1;
                                                })
                                        )
                                )
                        )
                        .then(Commands.literal("reload")
                                .executes(context -> {
                                    // A source that is not a player, such as the console, skips
                                    // the wizard check and goes straight to the handler. For a
                                    // player, a true result from showWizardIfNeeded ends the
                                    // command with 0 and the handler never runs. The same guard
                                    // opens undo, chunk, player, rollback and every backup path
                                    // below.
                                    var entity = context.getSource().getEntity();
                                    if (entity instanceof ServerPlayer p) {
                                        if (StorageSetupManager.showWizardIfNeeded(p)) {
                                            return 0;
                                        }
                                    }
                                    // The handler returns 1 after printing the current config
                                    // values, or 0 if building that output throws.
                                    return ReloadCommand.reload(context.getSource());
                                }))

                        .then(Commands.literal("status")
                                .executes(context -> {
                                    var entity = context.getSource().getEntity();
                                    if (entity instanceof ServerPlayer p) {
                                        if (StorageSetupManager.showWizardIfNeeded(p)) {
                                            return 0;
                                        }
                                    }
                                    return StatusCommand.showStatus(context.getSource());
                                }))

                        .then(Commands.literal("inspect")
                                .executes(context -> {
                                    var entity = context.getSource().getEntity();
                                    if (entity instanceof ServerPlayer p) {
                                        if (StorageSetupManager.showWizardIfNeeded(p)) {
                                            return 0;
                                        }
                                    }
                                    // Bare /nc inspect toggles inspect mode for the source. It is
                                    // the only inspect path that goes through the wizard guard;
                                    // the block, player and entity children below do not.
                                    return InspectCommand.toggleInspect(context.getSource());
                                })
                                .then(Commands.literal("block")
                                        .then(Commands.argument("x", IntegerArgumentType.integer())
                                                .then(Commands.argument("y", IntegerArgumentType.integer())
                                                        .then(Commands.argument("z", IntegerArgumentType.integer())
                                                                .executes(context -> {
                                                                    var entity = context.getSource().getEntity();
                                                                    if (entity instanceof ServerPlayer player) {
                                                                        // x, y and z come from integer() with no bounds, so
                                                                        // any int reaches BlockPos unchanged, including
                                                                        // heights outside the world. How such positions are
                                                                        // treated is up to inspectBlock.
                                                                        BlockPos pos = new BlockPos(
                                                                                IntegerArgumentType.getInteger(context, "x"),
                                                                                IntegerArgumentType.getInteger(context, "y"),
                                                                                IntegerArgumentType.getInteger(context, "z")
                                                                        );
                                                                        // Without a page argument, page 1 is shown. The page
                                                                        // argument below also starts at 1, so both forms use
                                                                        // the same numbering.
                                                                        InspectCommand.inspectBlock(player, pos, 1);
                                                                        return 1;
                                                                    }
                                                                    // A sender that is not a player gets no message on
                                                                    // this path, only the 0 result, whereas storage
                                                                    // select sends an explicit failure.
                                                                    return 0;
                                                                })
                                                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                                                        .executes(context -> {
                                                                            var entity = context.getSource().getEntity();
                                                                            if (entity instanceof ServerPlayer player) {
                                                                                BlockPos pos = new BlockPos(
                                                                                        IntegerArgumentType.getInteger(context, "x"),
                                                                                        IntegerArgumentType.getInteger(context, "y"),
                                                                                        IntegerArgumentType.getInteger(context, "z")
                                                                                );
                                                                                // integer(1) rejects 0 and negative pages while
                                                                                // parsing, so page is at least 1 here. No upper
                                                                                // limit is set at this level.
                                                                                int page = IntegerArgumentType.getInteger(context, "page");
                                                                                InspectCommand.inspectBlock(player, pos, page);
                                                                                return 1;
                                                                            }
                                                                            return 0;
                                                                        }))))))
                                .then(Commands.literal("player")
                                        .then(Commands.argument("target", StringArgumentType.string())
                                                .executes(context -> {
                                                    var entity = context.getSource().getEntity();
                                                    if (entity instanceof ServerPlayer inspector) {
                                                        // string() accepts either a bare word or a quoted
                                                        // string, so both /nc inspect player Name and /nc
                                                        // inspect player "Name" produce the same targetName.
                                                        String targetName = StringArgumentType.getString(context, "target");
                                                        var server = context.getSource().getServer();
                                                        // The name is looked up among players on the
                                                        // server's player list, so a player who is not
                                                        // online gives null and the failure below. Use /nc
                                                        // player to look up a player who is offline.
                                                        var target = server.getPlayerList().getPlayerByName(targetName);

                                                        if (target == null) {
                                                            context.getSource().sendFailure(
                                                                    Component.literal("§cPlayer not found!")
                                                            );
                                                            return 0;
                                                        }

                                                        // Page 1 is the default here too, in line with the
                                                        // block form above.
                                                        InspectCommand.inspectPlayer(inspector, target, 1);
                                                        return 1;
                                                    }
                                                    return 0;
                                                })
                                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                                        .executes(context -> {
                                                            var entity = context.getSource().getEntity();
                                                            if (entity instanceof ServerPlayer inspector) {
                                                                String targetName = StringArgumentType.getString(context, "target");
                                                                var server = context.getSource().getServer();
                                                                var target = server.getPlayerList().getPlayerByName(targetName);

                                                                if (target == null) {
                                                                    context.getSource().sendFailure(
                                                                            Component.literal("§cPlayer not found!")
                                                                    );
                                                                    return 0;
                                                                }

                                                                // This node has its own executes lambda, so the
                                                                // target lookup and the not-found check run again
                                                                // before the page is read.
                                                                int page = IntegerArgumentType.getInteger(context, "page");
                                                                InspectCommand.inspectPlayer(inspector, target, page);
                                                                return 1;
                                                            }
                                                            return 0;
                                                        }))))
                                // The page buttons of an entity inspection run this command.
                                .then(Commands.literal("entity")
                                        .then(Commands.argument("type", StringArgumentType.word())
                                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                                        .executes(context -> {
                                                            var entity = context.getSource().getEntity();
                                                            if (entity instanceof ServerPlayer inspector) {
                                                                // A type string that contains a space would not
                                                                // parse as a word. This node has no executes of its
                                                                // own, so the entity form always needs a page.
                                                                String entityType = StringArgumentType.getString(context, "type");
                                                                int page = IntegerArgumentType.getInteger(context, "page");
                                                                InspectCommand.inspectEntity(inspector, entityType, page);
                                                                return 1;
                                                            }
                                                            return 0;
                                                        })))))
                        .then(Commands.literal("player")
                                .then(Commands.argument("player", StringArgumentType.string())
                                        .executes(context -> {
                                            var entity = context.getSource().getEntity();
                                            if (entity instanceof ServerPlayer p) {
                                                if (StorageSetupManager.showWizardIfNeeded(p)) {
                                                    return 0;
                                                }
                                            }
                                            // The name is passed on exactly as typed, with no
                                            // online lookup, so PlayerCommand can list backups of
                                            // players who are offline. Its search in the database
                                            // matches this exact string.
                                            String playerName = StringArgumentType.getString(context, "player");
                                            return PlayerCommand.showPlayerBackups(context.getSource(), playerName);
                                        })))
                        .then(Commands.literal("undo")
                                .executes(context -> {
                                    var entity = context.getSource().getEntity();
                                    if (entity instanceof ServerPlayer p) {
                                        if (StorageSetupManager.showWizardIfNeeded(p)) {
                                            return 0;
                                        }
                                    }
                                    // Like the other guarded paths, a sender that is not a player
                                    // reaches the handler directly.
                                    return UndoCommand.undo(context.getSource());
                                }))

                        .then(Commands.literal("chunk")
                                .executes(context -> {
                                    var entity = context.getSource().getEntity();
                                    if (entity instanceof ServerPlayer p) {
                                        if (StorageSetupManager.showWizardIfNeeded(p)) {
                                            return 0;
                                        }
                                    }
                                    // The handler gets only the source, so any chunk it reports
                                    // comes from the source's own context.
                                    return ChunkCommand.showChunkInfo(context.getSource());
                                }))

                        .then(Commands.literal("rollback")
                                .then(Commands.literal("chunk")
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(0, 10))
                                                .then(Commands.argument("backup_number", IntegerArgumentType.integer(1, 20))
                                                        .executes(context -> {
                                                            var entity = context.getSource().getEntity();
                                                            if (entity instanceof ServerPlayer p) {
                                                                if (StorageSetupManager.showWizardIfNeeded(p)) {
                                                                    return 0;
                                                                }
                                                            }
                                                            // Both ranges are enforced during parsing. For
                                                            // example, radius 11 or backup_number 0 gives a
                                                            // syntax error and this lambda never runs, so the
                                                            // handler only ever sees radius 0 to 10 and a backup
                                                            // number of 1 to 20.
                                                            int radius = IntegerArgumentType.getInteger(context, "radius");
                                                            int backupNumber = IntegerArgumentType.getInteger(context, "backup_number");
                                                            // The handler's result is returned as is, so its own
                                                            // success or failure value becomes the command
                                                            // result.
                                                            return RollbackCommand.rollbackChunk(context.getSource(), radius, backupNumber);
                                                        }))))
                                .then(Commands.literal("player")
                                        .then(Commands.argument("player", StringArgumentType.string())
                                                .then(Commands.argument("backup_number", IntegerArgumentType.integer(1, 20))
                                                        .executes(context -> {
                                                            var entity = context.getSource().getEntity();
                                                            if (entity instanceof ServerPlayer p) {
                                                                if (StorageSetupManager.showWizardIfNeeded(p)) {
                                                                    return 0;
                                                                }
                                                            }
                                                            // backup_number runs from 1 to 20, the same range
                                                            // PlayerCommand uses to number its list of up to 20
                                                            // backups, newest first. A click on restore for #3
                                                            // runs /nc rollback player <name> 3 and arrives
                                                            // here.
                                                            String playerName = StringArgumentType.getString(context, "player");
                                                            int backupNumber = IntegerArgumentType.getInteger(context, "backup_number");
                                                            // The player name goes through unresolved, as with
                                                            // /nc player, so rollbackPlayer gets the raw string.
                                                            return RollbackCommand.rollbackPlayer(context.getSource(), playerName, backupNumber);
                                                        })))))

                        .then(Commands.literal("backup")
                                .then(Commands.literal("all")
                                        .executes(context -> {
                                            var entity = context.getSource().getEntity();
                                            if (entity instanceof ServerPlayer p) {
                                                if (StorageSetupManager.showWizardIfNeeded(p)) {
                                                    return 0;
                                                }
                                            }
                                            // backup all, backup player and backup chunks each
                                            // call a separate BackupCommand method with only the
                                            // source, and each first passes the same wizard guard.
                                            return BackupCommand.backupAll(context.getSource());
                                        }))
                                .then(Commands.literal("player")
                                        .executes(context -> {
                                            var entity = context.getSource().getEntity();
                                            if (entity instanceof ServerPlayer p) {
                                                if (StorageSetupManager.showWizardIfNeeded(p)) {
                                                    return 0;
                                                }
                                            }
                                            // The literal is named player, but it takes no name
                                            // argument, so backupPlayers receives only the source.
                                            return BackupCommand.backupPlayers(context.getSource());
                                        }))
                                .then(Commands.literal("chunks")
                                        .executes(context -> {
                                            var entity = context.getSource().getEntity();
                                            if (entity instanceof ServerPlayer p) {
                                                if (StorageSetupManager.showWizardIfNeeded(p)) {
                                                    return 0;
                                                }
                                            }
                                            // This is the last child of the root, so registration
                                            // ends once this node is attached.
                                            return BackupCommand.backupChunks(context.getSource());
                                        })))
        );
    }
}
