// Stand-in for Simple Voice Chat's entity audio channel: sound from an entity, with its distance and whisper settings.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.Entity;

public class EntityAudioChannel {
    private final Entity entity;
    private float distance;
    private boolean whispering;

    public EntityAudioChannel(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getDistance() {
        return distance;
    }

    public void setWhispering(boolean whispering) {
        this.whispering = whispering;
    }

    public boolean isWhispering() {
        return whispering;
    }
}
