// Stand-in for Simple Voice Chat's API: codecs that pass 16-bit PCM through as little-endian bytes.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public class VoicechatApi {
    public OpusEncoder createEncoder() {
        return new OpusEncoder();
    }

    public OpusDecoder createDecoder() {
        return new OpusDecoder();
    }
}
