// Stand-in for Simple Voice Chat's Opus decoder: little-endian bytes back to 16-bit PCM, unchanged.
package de.maxhenkel.voicechat.api.opus;

public class OpusDecoder {
    public short[] decode(byte[] data) {
        short[] out = new short[data.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        }
        return out;
    }

    /** A pass-through keeps no state between packets. */
    public void resetState() {
    }

    /** Nor anything to free. */
    public void close() {
    }
}
