// Stand-in for GeckoLib's RawAnimation: a named animation, looped or played once.
package com.geckolib.animation;

public final class RawAnimation {
    private String name;
    private boolean loop;

    public static RawAnimation begin() { return new RawAnimation(); }

    /**
     * Overwrites the single stage; GeckoLib's RawAnimation appends a stage per call.
     */
    public RawAnimation thenLoop(String name) {
        this.name = name;
        this.loop = true;
        return this;
    }

    public RawAnimation thenPlay(String name) {
        this.name = name;
        this.loop = false;
        return this;
    }

    public String name() { return name; }

    public boolean loops() { return loop; }
}
