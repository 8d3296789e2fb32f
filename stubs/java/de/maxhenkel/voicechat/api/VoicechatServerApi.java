// Stand-in for Simple Voice Chat's server API: entity channels and audio players that are devices of the stand-in host.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.util.UUID;

public class VoicechatServerApi extends VoicechatApi {
    public Entity fromEntity(net.minecraft.world.entity.Entity entity) {
        return new Entity(entity);
    }

    public EntityAudioChannel createEntityAudioChannel(UUID id, Entity entity) {
        return new EntityAudioChannel(entity);
    }

    public AudioPlayer createAudioPlayer(EntityAudioChannel channel, OpusEncoder encoder, short[] pcm) {
        return new AudioPlayer(channel, pcm);
    }
}
