// Stand-in for GeckoLib's AnimationController: a named channel whose handler picks the animation each
// frame, with animations that can be triggered by name.
package com.geckolib.animation;

import java.util.HashMap;
import java.util.Map;

import com.geckolib.animation.object.PlayState;

public class AnimationController<T> {
    public interface AnimationStateHandler<T> {
        PlayState handle(AnimationTest<T> test);
    }

    private final String name;
    private final AnimationStateHandler<T> handler;
    private final Map<String, RawAnimation> triggers = new HashMap<>();
    private RawAnimation current;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.name = name;
        this.handler = handler;
    }

    public String getName() { return name; }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggers.put(name, animation);
        return this;
    }

    /** Plays a triggerable animation; false when the controller has none by that name. */
    public boolean tryTrigger(String animation) {
        RawAnimation a = triggers.get(animation);
        if (a == null) return false;
        current = a;
        return true;
    }

    /** Asks the handler for this frame's animation; null when it stops and nothing was triggered. */
    public RawAnimation process(T animatable, boolean moving) {
        AnimationTest<T> test = new AnimationTest<>(animatable, moving);
        if (handler.handle(test) == PlayState.CONTINUE) current = test.chosen();
        return current;
    }
}
