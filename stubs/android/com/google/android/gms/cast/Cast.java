/*
 * Stand-in for Google Play services' Cast (play-services-cast): not the real SDK; it only holds
 * Cast.Listener, through which a CastSession reports its receiver's volume changes.
 */
package com.google.android.gms.cast;

public final class Cast {
    private Cast() {
    }

    public static class Listener {
        public void onVolumeChanged() {
        }
    }
}
