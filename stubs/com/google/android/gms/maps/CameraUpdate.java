// Stand-in for Google's CameraUpdate: a plain record of a camera move, made by CameraUpdateFactory
// and kept by GoogleMap.animateCamera as the camera's position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    /** Float.NaN when the update fits bounds (no zoom level is computed here). */
    final float zoom;
    /** Null unless made by newLatLngBounds. */
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
