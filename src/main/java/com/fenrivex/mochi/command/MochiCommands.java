/*
 * Registers a single /mochi command tree through Fabric's registration callback. A gamemaster
 * permission check is set once on the root literal, so it guards every subcommand beneath it.
 * Story subcommands call into StoryDirector and its live state. The key, model and voice
 * subcommands write fields on Secrets and save them right away. Player names are stored in
 * MochiConfig and, when a story is running, mirrored into its state. Most branches answer the
 * sender with a success or failure message and return 1, or 0 on failure.
 */
package com.fenrivex.mochi.command;

import com.fenrivex.mochi.brain.Secrets;
import com.fenrivex.mochi.config.MochiConfig;
import com.fenrivex.mochi.entity.Expression;
import com.fenrivex.mochi.story.StoryDirector;
import com.fenrivex.mochi.voice.ElevenLabs;
import com.fenrivex.mochi.voice.MochiVoicePlugin;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Debug and admin commands. All need gamemaster permission. */
public final class MochiCommands {
    private MochiCommands() {}

    public static void init() {
        // The lambda runs whenever the callback fires and builds the whole tree each time. The
        // registry and environment parameters are ignored.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                Commands.literal("mochi")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("status").executes(ctx -> {
                            // The false flag keeps this reply to the sender only, while the true
                            // used by act, deliver, release, reset and reload also broadcasts to
                            // other admins.
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal(StoryDirector.status()), false);
                            return 1;
                        }))
                        .then(Commands.literal("act")
                                .then(Commands.argument("act", IntegerArgumentType.integer(1, 5))
                                        .executes(ctx -> {
                                            // Brigadier rejects values outside 1 to 5 before this
                                            // lambda runs, so setAct only ever receives an act
                                            // from that range.
                                            int act = IntegerArgumentType.getInteger(ctx, "act");
                                            StoryDirector.setAct(act);
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("Mochi is now in act " + act), true);
                                            return 1;
                                        })))
                        .then(Commands.literal("deliver").executes(ctx -> {
                            // Re-run the delivery even if it already happened.
                            if (StoryDirector.state() == null || !StoryDirector.state().baseBuilt) {
                                // Fails when no story state exists or the base has not been built,
                                // returning 0 so the command counts as unsuccessful.
                                ctx.getSource().sendFailure(Component.literal("No base yet: join the world first."));
                                return 0;
                            }
                            // Both flags are cleared before spawnCourier runs, so the rerun starts
                            // from a state that records neither a courier nor a placed box.
                            StoryDirector.state().courierSpawned = false;
                            StoryDirector.state().boxPlaced = false;
                            StoryDirector.spawnCourier();
                            ctx.getSource().sendSuccess(() -> Component.literal("Parcel Pete is on his way."), true);
                            return 1;
                        }))
                        .then(Commands.literal("say")
                                .then(Commands.argument("text", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            // greedyString takes the rest of the input, spaces
                                            // included, so /mochi say hello there passes "hello
                                            // there". No confirmation is sent.
                                            StoryDirector.deliver(
                                                    StringArgumentType.getString(ctx, "text"), null,
                                                    Expression.TALKING, false);
                                            return 1;
                                        })))
                        .then(Commands.literal("scare")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("kind", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    // EntityArgument.player() accepts a selector that
                                                    // resolves to exactly one player, and the command
                                                    // fails otherwise. The kind word is passed to
                                                    // jumpscare unchecked.
                                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                                    StoryDirector.jumpscare(target, StringArgumentType.getString(ctx, "kind"));
                                                    return 1;
                                                }))))
                        .then(Commands.literal("release").executes(ctx -> {
                            StoryDirector.release();
                            ctx.getSource().sendSuccess(() -> Component.literal("Everyone is out of the jars."), true);
                            return 1;
                        }))
                        .then(Commands.literal("reset").executes(ctx -> {
                            StoryDirector.reset();
                            ctx.getSource().sendSuccess(() -> Component.literal("Story reset. Rejoin to rebuild from the start."), true);
                            return 1;
                        }))
                        .then(Commands.literal("chat").executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // Set.add returns false when the UUID is already present. In that case
                            // the player had chat off and is removed, so each run flips the
                            // setting: the first call turns text off and the second turns it on
                            // again.
                            boolean nowOff = StoryDirector.CHAT_OFF.add(player.getUUID());
                            if (!nowOff) {
                                StoryDirector.CHAT_OFF.remove(player.getUUID());
                            }
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    nowOff ? "NPC chat text off. You'll still hear them." : "NPC chat text on."), false);
                            return 1;
                        }))
                        .then(Commands.literal("key")
                                .then(Commands.literal("openrouter")
                                        .then(Commands.argument("key", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    // strip drops whitespace left over from pasting. The
                                                    // reply does not echo the key back.
                                                    Secrets.get().openrouterKey =
                                                            StringArgumentType.getString(ctx, "key").strip();
                                                    // Saved right away, so the key outlasts a restart
                                                    // without a separate step.
                                                    Secrets.save();
                                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                                            "OpenRouter key saved. Mochi's brain is on."), false);
                                                    return 1;
                                                })))
                                .then(Commands.literal("elevenlabs")
                                        .then(Commands.argument("key", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    Secrets.get().elevenlabsKey =
                                                            StringArgumentType.getString(ctx, "key").strip();
                                                    Secrets.save();
                                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                                            "ElevenLabs key saved. Mochi can talk and listen now."), false);
                                                    return 1;
                                                }))))
                        .then(Commands.literal("model")
                                .then(Commands.argument("id", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            // The model id is taken as given, with no check that
                                            // it exists, and the saved value is echoed back.
                                            Secrets.get().model = StringArgumentType.getString(ctx, "id").strip();
                                            Secrets.save();
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "Mochi's brain model: " + Secrets.get().model), false);
                                            return 1;
                                        })))
                        .then(Commands.literal("voice")
                                .then(Commands.literal("mochi")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    // word() only accepts an unquoted run of plain
                                                    // characters, so an id with spaces or punctuation
                                                    // outside that set is rejected by the parser.
                                                    // Instead of a text reply, a sample line is spoken
                                                    // through deliverLive.
                                                    Secrets.get().voiceId = StringArgumentType.getString(ctx, "id");
                                                    Secrets.save();
                                                    // Sample it live so you can hear the voice.
                                                    StoryDirector.deliverLive(
                                                            "Hi! Is this better? Do I sound like me now?",
                                                            null, Expression.EXCITED, false);
                                                    return 1;
                                                })))
                                .then(Commands.literal("pete")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    // The courier's voice id is saved the same way, but
                                                    // nothing is played back.
                                                    Secrets.get().peteVoiceId = StringArgumentType.getString(ctx, "id");
                                                    Secrets.save();
                                                    ctx.getSource().sendSuccess(
                                                            () -> Component.literal("Parcel Pete's voice saved."), false);
                                                    return 1;
                                                }))))
                        .then(Commands.literal("voices").executes(ctx -> {
                            // The source is captured because the reply is sent later, after the
                            // lambda has already returned.
                            CommandSourceStack source = ctx.getSource();
                            // voices() completes asynchronously. server.execute moves the replies
                            // back onto the server thread. If the future completes exceptionally,
                            // thenAccept never runs and the sender gets no message.
                            ElevenLabs.voices().thenAccept(list -> source.getServer().execute(() -> {
                                for (String v : list) {
                                    source.sendSuccess(() -> Component.literal(v), false);
                                }
                                source.sendSuccess(() -> Component.literal("Pick one: /mochi voice mochi <id>"), false);
                            }));
                            // Returns 1 right away, before any voice ids have arrived.
                            return 1;
                        }))
                        .then(Commands.literal("players")
                                .then(Commands.argument("robin", StringArgumentType.word())
                                        .then(Commands.argument("sasha", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    // The first word is stored in the first username
                                                    // field and the second in the other, both in the
                                                    // config file and, when present, in the live story
                                                    // state.
                                                    String finn = StringArgumentType.getString(ctx, "robin");
                                                    String drew = StringArgumentType.getString(ctx, "sasha");
                                                    MochiConfig c = MochiConfig.get();
                                                    c.finnUsername = finn;
                                                    c.andrewUsername = drew;
                                                    c.saveFile();
                                                    // Updating the running state as well lets the
                                                    // current story pick up the new names without a
                                                    // rejoin. With no state, only the config changes.
                                                    if (StoryDirector.state() != null) {
                                                        StoryDirector.state().finnName = finn;
                                                        StoryDirector.state().andrewName = drew;
                                                        StoryDirector.state().save();
                                                    }
                                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                                            "Robin = " + finn + ", Sasha = " + drew), false);
                                                    return 1;
                                                }))))
                        .then(Commands.literal("subtitles").executes(ctx -> {
                            MochiConfig c = MochiConfig.get();
                            // Only the in-memory config is flipped and saveFile is never called,
                            // which is why the reply says the change lasts until restart.
                            c.subtitles = !c.subtitles;
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Subtitles " + (c.subtitles ? "on" : "off (voice only)") + " until restart."), false);
                            return 1;
                        }))
                        .then(Commands.literal("test").executes(ctx -> {
                            // Builds one status line from four checks: brain key, voice key,
                            // voice-chat plugin readiness and whether a mochi exists. It then
                            // speaks a test line through deliverLive.
                            Secrets s = Secrets.get();
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Brain: " + (s.hasBrain() ? s.model : "NO OpenRouter key")
                                    + " | Voice: " + (s.hasVoice() ? "ElevenLabs " + s.voiceId : "NO ElevenLabs key")
                                    + " | Voice chat: " + (MochiVoicePlugin.ready() ? "connected" : "not ready")
                                    + " | Mochi: " + (StoryDirector.mochi() != null ? "out" : "not spawned")),
                                    false);
                            StoryDirector.deliverLive(
                                    "Testing, testing! Can you hear me? I can hear you.",
                                    null, Expression.EXCITED, false);
                            return 1;
                        }))
                        .then(Commands.literal("reload").executes(ctx -> {
                            // Reloads the lines and the dossier named in the reply, and broadcasts
                            // the confirmation to other admins.
                            StoryDirector.reloadWords();
                            ctx.getSource().sendSuccess(() -> Component.literal("Reloaded the lines and the dossier."), true);
                            return 1;
                        }))));
    }
}
