// Stand-in for Minecraft's MinecraftServer: one overworld, its players, and a tick that runs the queued
// tasks, then the entities, then END_SERVER_TICK, then the client's tick.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import standin.ClientHost;

public class MinecraftServer {
    private final Path worldDir;
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    public ServerLevel overworld() { return overworld; }

    public PlayerList getPlayerList() { return playerList; }

    public int getTickCount() { return tickCount; }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.path()).normalize(); }

    /** Queues a task for the start of the next tick, from any thread. */
    public void execute(Runnable task) { tasks.add(task); }

    public void tickServer() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        overworld.tick();
        tickCount++;
        for (ServerTickEvents.EndTick l : ServerTickEvents.END_SERVER_TICK.listeners()) l.onEndTick(this);
        ClientHost.tick();
    }
}
