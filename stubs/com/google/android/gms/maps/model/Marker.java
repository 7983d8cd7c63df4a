// Stand-in for Google's Marker: a marker on a stand-in GoogleMap. Equality is identity, so it can
// be a HashMap key. remove() takes it off its map together with the view that shows it.
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;
import java.util.Map;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final Map<Marker, View> owner;

    /** Made by GoogleMap.addMarker; owner maps the map's markers to their views (null until shown). */
    public Marker(MarkerOptions options, Map<Marker, View> owner) {
        this.position = options.position;
        this.title = options.title;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        View view = owner.remove(this);
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
