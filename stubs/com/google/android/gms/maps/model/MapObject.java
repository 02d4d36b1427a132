/*
 * Stand-in for the Google Maps SDK (its renderer lives in the Play services app, absent here):
 * (stand-in only) what markers, polylines and overlays share: the map that holds them is told when
 * they change or are removed.
 */
package com.google.android.gms.maps.model;

public abstract class MapObject {

    /** Implemented by the map that holds the object. */
    public interface Owner {
        void changed(MapObject object);

        void removed(MapObject object);
    }

    private Owner owner;

    MapObject(Owner owner) {
        this.owner = owner;
    }

    void changed() {
        if (owner != null) owner.changed(this);
    }

    public void remove() {
        Owner o = owner;
        owner = null;
        if (o != null) o.removed(this);
    }

    public abstract float getZIndex();
}
