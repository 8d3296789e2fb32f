// Stand-in for GeckoLib's GeoRenderState: the data map a render state carries from the renderer to the model.
package com.geckolib.renderer.base;

import com.geckolib.constant.dataticket.DataTicket;

public interface GeoRenderState {
    <D> void addGeckolibData(DataTicket<D> ticket, D data);

    <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D defaultValue);
}
