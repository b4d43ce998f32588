/*
 * Stand-in for Google Play services' CastDevice (play-services-cast): not the real SDK; it names
 * the receiver a CastSession is connected to, taken from the selected media route.
 */
package com.google.android.gms.cast;

public final class CastDevice {
    private final String friendlyName;

    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
