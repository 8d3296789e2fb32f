// Stand-in for GeckoLib's AnimatableInstanceCache: builds the animatable's controllers on first use.
package com.geckolib.animatable.instance;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.manager.AnimatableManager;

public class AnimatableInstanceCache {
    private final GeoEntity owner;
    private AnimatableManager manager;

    public AnimatableInstanceCache(GeoEntity owner) {
        this.owner = owner;
    }

    public AnimatableManager getManager() {
        if (manager == null) {
            manager = new AnimatableManager();
            owner.registerControllers(manager.new ControllerRegistrar());
        }
        return manager;
    }
}
