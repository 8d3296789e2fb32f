// Stand-in for Simple Voice Chat's connection: the player whose microphone sent a packet.
package de.maxhenkel.voicechat.api;

public class VoicechatConnection {
    private final ServerPlayer player;

    public VoicechatConnection(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
