// Stand-in for Simple Voice Chat's microphone packet: one encoded 20 ms frame.
package de.maxhenkel.voicechat.api.packets;

public class MicrophonePacket {
    private final byte[] data;

    public MicrophonePacket(byte[] data) {
        this.data = data;
    }

    public byte[] getOpusEncodedData() {
        return data;
    }
}
