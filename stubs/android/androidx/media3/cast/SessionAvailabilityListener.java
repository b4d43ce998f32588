/*
 * Stand-in for Media3's SessionAvailabilityListener (androidx.media3:media3-cast): not the real
 * library; the CastPlayer stand-in calls it when a Cast session starts or ends.
 */
package androidx.media3.cast;

public interface SessionAvailabilityListener {
    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
