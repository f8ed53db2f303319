// Stand-in for Google Maps' GoogleMap: keeps the markers and the camera, and reports each change to its fragment.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMap {
    private final Runnable onChange;
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target;
    private float zoom = Float.NaN;

    GoogleMap(Runnable onChange) {
        this.onChange = onChange;
    }

    /**
     * The icon is ignored and a marker without a position is kept (shown as "?"), where Google
     * Maps requires one.
     */
    public Marker addMarker(MarkerOptions options) {
        final Marker[] added = new Marker[1];
        added[0] = new Marker(options, () -> {
            if (markers.remove(added[0])) {
                onChange.run();
            }
        });
        markers.add(added[0]);
        onChange.run();
        return added[0];
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        onChange.run();
    }

    // No animation: the camera is at the new place at once.
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    // One line per marker ("Location 25.78556,87.46024"), then "Camera 25.78556,87.46024 zoom 15".
    String describe() {
        StringBuilder text = new StringBuilder();
        for (Marker marker : markers) {
            String title = marker.getTitle() == null ? "Marker" : marker.getTitle();
            text.append(title).append(' ').append(place(marker.getPosition())).append('\n');
        }
        if (target != null) {
            text.append("Camera ").append(place(target));
            if (!Float.isNaN(zoom)) {
                text.append(" zoom ").append(zoom == (int) zoom ? String.valueOf((int) zoom) : String.valueOf(zoom));
            }
            text.append('\n');
        }
        return text.toString().trim();
    }

    private static String place(LatLng latLng) {
        return latLng == null ? "?" : String.format(Locale.US, "%.5f,%.5f", latLng.latitude, latLng.longitude);
    }
}
