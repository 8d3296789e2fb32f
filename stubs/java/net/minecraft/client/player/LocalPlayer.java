// Stand-in for Minecraft's LocalPlayer: the client's own player, reduced to the view angles the camera uses.
package net.minecraft.client.player;

public class LocalPlayer {
    private float yRot;
    private float xRot;

    public LocalPlayer(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }
}
