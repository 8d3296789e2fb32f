// Stand-in for Minecraft's ServerPlayer: a player on the server, with a game mode, chat, sleep and teleport; a new game mode
// and each effect it gets are printed.
package net.minecraft.server.level;

import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import standin.Host;

/**
 * Unlike Minecraft's teleportTo, this one ignores the target level, the relative flags and the
 * camera reset, so it never moves a player to another dimension or applies relative coordinates.
 */
public class ServerPlayer extends Player {
    private GameType gameMode = GameType.SURVIVAL;
    private BlockPos sleepingAt;

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    public MinecraftServer getServer() { return level().getServer(); }

    public void sendSystemMessage(Component message) {
        Host.print("[chat -> " + getName().getString() + "] " + message.getString());
    }

    public boolean setGameMode(GameType mode) {
        boolean changed = mode != gameMode;
        gameMode = mode;
        if (changed) Host.print("[host] " + getName().getString() + " game mode " + mode.name().toLowerCase(Locale.ROOT));
        return changed;
    }

    @Override
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        Host.print("[effect] " + getName().getString() + " " + effect.getEffect().name() + " " + effect.getDuration()
                + " ticks, amplifier " + effect.getAmplifier());
        return super.addEffect(effect, source);
    }

    public GameType gameMode() { return gameMode; }

    @Override
    public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relative, float yaw, float pitch,
                              boolean resetCamera) {
        snapTo(x, y, z, yaw, pitch);
        return true;
    }

    public void startSleeping(BlockPos bed) { this.sleepingAt = bed; }

    public void stopSleeping() { this.sleepingAt = null; }

    @Override
    public boolean isSleeping() { return sleepingAt != null; }

    /** A player comes back at once with full health rather than leaving the world. */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        setHealth(getMaxHealth());
    }
}
