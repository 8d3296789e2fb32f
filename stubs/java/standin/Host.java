// The stand-in host: does the game's part for the mod. It loads the entrypoints named in fabric.mod.json
// (main, then client, then the voice plugin), starts one server with one overworld, lets players join and
// leave, ticks the server, and runs the console's verbs. Everything it shows goes through print().
package standin;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.maxhenkel.voicechat.api.VoicechatPlugin;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Host {
    private static final List<String> LOG = new ArrayList<>();
    private static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();
    private static MinecraftServer server;
    /** The first player to join: the operator and the client's player, whenever online. */
    private static String owner;
    private static Path runDir;
    private static long nextTickNanos;

    private Host() {}

    public static synchronized void print(String line) {
        LOG.add(line);
        System.out.println(line);
    }

    public static synchronized List<String> log() { return new ArrayList<>(LOG); }

    public static synchronized void clearLog() { LOG.clear(); }

    public static MinecraftServer server() { return server; }

    public static Path runDir() { return runDir; }

    /** Loads the mod as the game would and starts the server; the config and world live under runDir. */
    public static MinecraftServer boot(Path dir) throws Exception {
        runDir = dir.toAbsolutePath();
        FabricLoader.getInstance().setConfigDir(runDir.resolve("config"));
        JsonObject entrypoints;
        try (Reader r = new InputStreamReader(Host.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (Object main : create(entrypoints, "main")) ((ModInitializer) main).onInitialize();
        server = new MinecraftServer(runDir.resolve("world"));
        for (Object client : create(entrypoints, "client")) ((ClientModInitializer) client).onInitializeClient();
        for (Object plugin : create(entrypoints, "voicechat")) VoiceHost.load((VoicechatPlugin) plugin);
        // Listeners get null for the registry access and the environment arguments, where Fabric
        // passes the game's command build context and its command selection, so a mod command that
        // reads either gets null here.
        for (CommandRegistrationCallback c : CommandRegistrationCallback.EVENT.listeners()) c.register(COMMANDS, null, null);
        for (ServerLifecycleEvents.ServerStarted l : ServerLifecycleEvents.SERVER_STARTED.listeners()) l.onServerStarted(server);
        VoiceHost.serverStarted();
        return server;
    }

    private static List<Object> create(JsonObject entrypoints, String kind) throws Exception {
        List<Object> out = new ArrayList<>();
        if (entrypoints.has(kind)) {
            for (JsonElement e : entrypoints.getAsJsonArray(kind)) {
                out.add(Class.forName(e.getAsString()).getDeclaredConstructor().newInstance());
            }
        }
        return out;
    }

    public static void stop() {
        for (ServerLifecycleEvents.ServerStopping l : ServerLifecycleEvents.SERVER_STOPPING.listeners()) l.onServerStopping(server);
        print("[host] stopped");
    }

    /** A player joins at the world spawn; the first one ever is an operator and the client's player. */
    public static ServerPlayer join(String name) {
        ServerLevel level = server.overworld();
        ServerPlayer p = new ServerPlayer(level, name);
        // Only the spawn height is used: every player lands at x 0.5, z 0.5, whereas the game
        // places a new player around the world spawn's own x and z.
        p.snapTo(0.5, level.getRespawnData().pos().getY(), 0.5, 0, 0);
        level.addFreshEntity(p);
        server.getPlayerList().getPlayers().add(p);
        if (owner == null) owner = name;
        if (name.equals(owner)) ClientHost.start(p);
        print("[host] " + name + " joined");
        for (ServerPlayConnectionEvents.Join l : ServerPlayConnectionEvents.JOIN.listeners()) {
            // The packet sender argument is null here, where Fabric passes a sender for the
            // joining player.
            l.onPlayReady(new ServerGamePacketListenerImpl(p), null, server);
        }
        return p;
    }

    public static void leave(String name) {
        ServerPlayer p = player(name);
        for (ServerPlayConnectionEvents.Disconnect l : ServerPlayConnectionEvents.DISCONNECT.listeners()) {
            l.onPlayDisconnect(new ServerGamePacketListenerImpl(p), server);
        }
        server.getPlayerList().getPlayers().remove(p);
        p.discard();
        if (name.equals(owner)) ClientHost.left();
        print("[host] " + name + " left");
    }

    public static ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("No player " + name);
        return p;
    }

    /** Runs n server ticks at once. */
    public static void tick(int n) {
        for (int i = 0; i < n; i++) server.tickServer();
    }

    /** Runs the server in real time, twenty ticks a second, for the given seconds. */
    public static void run(double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            long wait = nextTickNanos - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            // A slow moment is caught up by at most two ticks, not by a burst.
            nextTickNanos = Math.max(nextTickNanos, System.nanoTime() - 100_000_000L) + 50_000_000L;
            server.tickServer();
        }
    }

    /** Runs one console line: a /command as the first player (else the first online), or one of the host's verbs. */
    public static void console(String line) throws Exception {
        line = line.strip();
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            List<ServerPlayer> online = server.getPlayerList().getPlayers();
            ServerPlayer first = owner == null ? null : server.getPlayerList().getPlayerByName(owner);
            command(first != null ? first : online.isEmpty() ? null : online.get(0), line.substring(1));
            return;
        }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "join" -> join(a[1]);
            case "leave" -> leave(a[1]);
            case "as" -> command(player(a[1]), line.substring(line.indexOf('/') + 1));
            case "tp" -> {
                ServerPlayer p = player(a[1]);
                p.stopSleeping();
                p.snapTo(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                        a.length > 5 ? Float.parseFloat(a[5]) : p.getYRot(), a.length > 6 ? Float.parseFloat(a[6]) : p.getXRot());
            }
            case "use" -> use(player(a[1]));
            case "attack" -> attack(player(a[1]));
            case "break" -> breakBlock(player(a[1]));
            case "summon" -> summon(a[1], Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
            case "setblock" -> setblock(new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])), a[4]);
            case "hurt" -> player(a[1]).hurtServer(server.overworld(), server.overworld().damageSources().generic(),
                    Float.parseFloat(a[2]));
            case "time" -> server.overworld().setDayTime(Long.parseLong(a[1]));
            case "entities" -> {
                for (Entity e : server.overworld().getAllEntities()) {
                    print("[entity] " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + ", "
                            + (e.getCustomName() == null ? "-" : e.getCustomName().getString()) + ", " + e.position()
                            + ", #" + e.getId());
                }
            }
            case "blocks" -> blocks(new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])),
                    new BlockPos(Integer.parseInt(a[4]), Integer.parseInt(a[5]), Integer.parseInt(a[6])));
            case "wait" -> run(Double.parseDouble(a[1]));
            case "mic" -> VoiceHost.mic(player(a[1]), Path.of(a[2]));
            case "screenshot" -> ClientHost.screenshot(Path.of(a[1]));
            case "key" -> ClientHost.key(Integer.parseInt(a[2]));
            case "stop" -> stop();
            default -> print("[host] unknown verb: " + a[0]);
        }
    }

    /** Runs a command as a player (an operator when it is the first to have joined), or as the console. */
    public static void command(ServerPlayer player, String command) {
        // Permission comes from join order alone: the first player ever to join, or no player at
        // all, gets level 4 and everyone else gets 0, rather than coming from the server's
        // operator list as in the game.
        int permission = player == null || player.getName().getString().equals(owner) ? 4 : 0;
        CommandSourceStack source = new CommandSourceStack(server, player, permission);
        try {
            COMMANDS.execute(command, source);
        } catch (CommandSyntaxException e) {
            print("[" + source.getTextName() + "] " + e.getMessage());
        }
    }

    /** Right-click: the living thing looked at within 4 blocks, else the block looked at, with the held item; with an
     *  empty hand a bed is slept in. */
    private static void use(ServerPlayer p) {
        LivingEntity target = lookedAt(p);
        if (target != null) {
            print("[host] " + p.getName().getString() + " used " + target + ": " + target.interact(p, InteractionHand.MAIN_HAND));
            return;
        }
        HitResult hit = p.pick(4.5, 1, false);
        ItemStack held = p.getItemInHand(InteractionHand.MAIN_HAND);
        if (hit.getType() != HitResult.Type.BLOCK) return;
        BlockPos pos = ((BlockHitResult) hit).getBlockPos();
        if (!held.isEmpty()) {
            print("[host] " + p.getName().getString() + " used " + held + ": "
                    + held.getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, (BlockHitResult) hit)));
        } else if (p.level().getBlockState(pos).getBlock() instanceof BedBlock) {
            p.startSleeping(pos);
            print("[host] " + p.getName().getString() + " lies down in the bed at " + pos);
        }
    }

    /** Left click: a plain hit, a fist's damage, on the living thing looked at within 4 blocks. */
    private static void attack(ServerPlayer p) {
        LivingEntity target = lookedAt(p);
        if (target == null) {
            print("[host] " + p.getName().getString() + " hit nothing");
            return;
        }
        // The damage is always 1, so the held item, enchantments, the attack cooldown and
        // knockback play no part, unlike the game's player attack.
        boolean hurt = target.hurtServer(p.level(), p.level().damageSources().playerAttack(p), 1.0F);
        print("[host] " + p.getName().getString() + " hit " + target + ": " + (!hurt ? "no harm"
                : target.isAlive() ? target.getHealth() + " health left" : "dead"));
    }

    /** The living thing looked at within 4 blocks, or null. */
    private static LivingEntity lookedAt(ServerPlayer p) {
        LivingEntity target = null;
        double best = 16;
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(4), e -> e != p)) {
            Vec3 to = e.position().add(0, e.getBbHeight() / 2, 0).subtract(p.getEyePosition());
            double along = to.dot(p.getLookAngle());
            double off = to.subtract(p.getLookAngle().scale(along)).length();
            if (along > 0 && off < e.getBbWidth() / 2 + 0.3 && to.lengthSqr() < best) {
                best = to.lengthSqr();
                target = e;
            }
        }
        return target;
    }

    /** As the game's /summon: a registered entity type at a place. */
    private static void summon(String id, double x, double y, double z) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id));
        Entity e = type == null ? null : type.create(server.overworld(), EntitySpawnReason.COMMAND);
        if (e == null) {
            print("[host] can't summon " + id);
            return;
        }
        e.snapTo(x, y, z, 0, 0);
        server.overworld().addFreshEntity(e);
        print("[host] summoned " + e);
    }

    /** As the game's /setblock: any registered block, placed in its default state. */
    private static void setblock(BlockPos pos, String id) {
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
        if (block == null) {
            print("[host] unknown block: " + id);
            return;
        }
        server.overworld().setBlock(pos, block.defaultBlockState(), 3);
        print("[host] set " + id + " at " + pos);
    }

    private static void breakBlock(ServerPlayer p) {
        HitResult hit = p.pick(4.5, 1, false);
        if (hit.getType() != HitResult.Type.BLOCK) return;
        BlockPos pos = ((BlockHitResult) hit).getBlockPos();
        ServerLevel level = p.level();
        BlockState state = level.getBlockState(pos);
        var be = level.getBlockEntity(pos);
        // The block breaks at once, with no mining time or check of the held tool, and Fabric's
        // cancellable BEFORE break event is never fired; only AFTER listeners are run.
        if (state.getDestroySpeed(level, pos) < 0 || !level.destroyBlock(pos, true, p)) return;
        print("[host] " + p.getName().getString() + " broke " + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + pos);
        for (PlayerBlockBreakEvents.After l : PlayerBlockBreakEvents.AFTER.listeners()) {
            l.afterBlockBreak(level, p, pos, state, be);
        }
    }

    private static void blocks(BlockPos a, BlockPos b) {
        Map<String, Integer> counts = new TreeMap<>();
        for (BlockPos pos : BlockPos.betweenClosed(a, b)) {
            counts.merge(BuiltInRegistries.BLOCK.getKey(server.overworld().getBlockState(pos).getBlock()).toString(), 1,
                    Integer::sum);
        }
        print("[blocks] " + counts.toString().replaceAll("[{}]", "").toLowerCase(Locale.ROOT));
    }
}
