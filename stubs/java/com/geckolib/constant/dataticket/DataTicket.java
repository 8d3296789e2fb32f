// Stand-in for GeckoLib's DataTicket: a typed key into a render state's data map; each ticket is its own key.
package com.geckolib.constant.dataticket;

public final class DataTicket<D> {
    private final String id;
    private final Class<D> objectType;

    private DataTicket(String id, Class<D> objectType) {
        this.id = id;
        this.objectType = objectType;
    }

    public static <D> DataTicket<D> create(String id, Class<D> objectType) {
        return new DataTicket<>(id, objectType);
    }

    @Override
    public String toString() {
        return id;
    }

    public Class<D> objectType() {
        return objectType;
    }
}
