// Stand-in for Simple Voice Chat's microphone event: one packet from one player's connection.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

/**
 * Unlike Simple Voice Chat's event, this stub cannot be cancelled, since it has no cancel method.
 */
public class MicrophonePacketEvent {
    private final VoicechatServerApi api;
    private final VoicechatConnection sender;
    private final MicrophonePacket packet;

    public MicrophonePacketEvent(VoicechatServerApi api, VoicechatConnection sender, MicrophonePacket packet) {
        this.api = api;
        this.sender = sender;
        this.packet = packet;
    }

    public VoicechatServerApi getVoicechat() {
        return api;
    }

    public VoicechatConnection getSenderConnection() {
        return sender;
    }

    public MicrophonePacket getPacket() {
        return packet;
    }
}
