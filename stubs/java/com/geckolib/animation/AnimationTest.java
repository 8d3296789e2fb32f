// Stand-in for GeckoLib's AnimationTest: what a controller's handler is asked with, and where it sets the animation.
package com.geckolib.animation;

import com.geckolib.animation.object.PlayState;

public final class AnimationTest<T> {
    private final T animatable;
    private final boolean moving;
    private RawAnimation chosen;

    public AnimationTest(T animatable, boolean moving) {
        this.animatable = animatable;
        this.moving = moving;
    }

    public T animatable() { return animatable; }

    public boolean isMoving() { return moving; }

    public PlayState setAndContinue(RawAnimation animation) {
        this.chosen = animation;
        return PlayState.CONTINUE;
    }

    public RawAnimation chosen() { return chosen; }
}
