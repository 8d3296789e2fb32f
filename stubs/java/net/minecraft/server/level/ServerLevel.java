// Stand-in for Minecraft's ServerLevel: the overworld as the server runs it.
package net.minecraft.server.level;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import standin.Host;

public class ServerLevel extends Level {
    public record RespawnData(BlockPos pos) {}

    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    public RespawnData getRespawnData() { return new RespawnData(new BlockPos(0, GROUND_Y + 1, 0)); }

    public void sendParticles(SimpleParticleType type, double x, double y, double z, int count,
                              double dx, double dy, double dz, double speed) {
        Host.print(String.format(Locale.ROOT, "[particle] %s x%d at %.1f %.1f %.1f", type.id(), count, x, y, z));
    }

    /** The crack drawn on a block being broken, stages 0 to 9; anything else takes it away. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int stage) {
        Host.print("[crack] " + pos + " by #" + breakerId + " stage " + stage);
    }
}
