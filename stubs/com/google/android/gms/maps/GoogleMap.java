// Stand-in for Google's GoogleMap: keeps markers, listeners, the camera and the my-location flag.
// Through the SupportMapFragment's FrameLayout it acts as a map would: each marker is a child
// TextView (text = title, tag = the Marker); clicking it calls the marker-click listener and, if
// that is absent or returns false, opens the marker's info window, after which a long click on the
// same view calls the info-window-click listener. A long click on the FrameLayout itself calls the
// map-long-click listener with the camera target (0,0 before any camera update). A click on the
// FrameLayout closes the info window.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private final Map<Marker, View> markers = new LinkedHashMap<>();
    private FrameLayout view;
    private CameraUpdate camera;
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapLongClickListener mapLongClickListener;

    GoogleMap() {
    }

    /** Called by SupportMapFragment.onCreateView: the map now shows itself in this view. */
    void attachTo(FrameLayout frame) {
        view = frame;
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoWindowMarker = null;
            }
        });
        frame.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mapLongClickListener == null) return false;
                mapLongClickListener.onMapLongClick(camera == null ? new LatLng(0, 0) : camera.target);
                return true;
            }
        });
        for (Marker m : new ArrayList<>(markers.keySet())) show(m);
    }

    private void show(final Marker marker) {
        View old = markers.get(marker);
        if (old != null && old.getParent() instanceof ViewGroup) ((ViewGroup) old.getParent()).removeView(old);
        TextView tv = new TextView(view.getContext());
        tv.setText(marker.getTitle());
        tv.setTag(marker);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    infoWindowMarker = marker;
                }
            }
        });
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (infoWindowMarker != marker || !markers.containsKey(marker) || infoWindowClickListener == null) {
                    return false;
                }
                infoWindowClickListener.onInfoWindowClick(marker);
                return true;
            }
        });
        markers.put(marker, tv);
        view.addView(tv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.put(marker, null);
        if (view != null) show(marker);
        return marker;
    }

    public void clear() {
        for (Marker m : new ArrayList<>(markers.keySet())) m.remove();
        infoWindowMarker = null;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }
}
