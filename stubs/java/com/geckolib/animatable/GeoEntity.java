// Stand-in for GeckoLib's GeoEntity: an entity animated by its controllers; a triggered animation is printed
// as [anim] ENTITY controller/name.
package com.geckolib.animatable;

import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;

import standin.Host;

public interface GeoEntity {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    default void triggerAnim(String controller, String animation) {
        AnimationController<?> c = getAnimatableInstanceCache().getManager().getAnimationControllers().get(controller);
        if (c != null && c.tryTrigger(animation)) Host.print("[anim] " + this + " " + controller + "/" + animation);
    }
}
