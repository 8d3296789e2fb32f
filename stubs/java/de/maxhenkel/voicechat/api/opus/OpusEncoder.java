// Stand-in for Simple Voice Chat's Opus encoder: 16-bit PCM passes through unchanged, as little-endian bytes.
package de.maxhenkel.voicechat.api.opus;

public class OpusEncoder {
    public byte[] encode(short[] pcm) {
        byte[] out = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            out[2 * i] = (byte) pcm[i];
            out[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        return out;
    }
}
