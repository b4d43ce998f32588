/*
 * Stand-in for Google Play services' CastSession (play-services-cast-framework): not the real SDK;
 * no receiver stands behind it. The SessionManager stand-in makes one for a selected Cast route; it
 * keeps the receiver volume that setVolume gives it and reports each change to its Cast.Listeners,
 * as a receiver's status update would.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastSession {
    final String routeId;
    private final CastDevice castDevice;
    private final List<Cast.Listener> castListeners = new CopyOnWriteArrayList<>();
    private volatile boolean connected;
    private volatile double volume = 1.0;

    CastSession(String routeId, CastDevice castDevice) {
        this.routeId = routeId;
        this.castDevice = castDevice;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = Math.max(0.0, Math.min(1.0, volume));
        for (Cast.Listener listener : castListeners) listener.onVolumeChanged();
    }

    public void addCastListener(Cast.Listener listener) {
        if (!castListeners.contains(listener)) castListeners.add(listener);
    }

    public void removeCastListener(Cast.Listener listener) {
        castListeners.remove(listener);
    }
}
