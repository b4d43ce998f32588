/*
 * Stand-in for Google Play services' CastMediaControlIntent (play-services-cast): not the real SDK;
 * it only builds the media-route control category that marks a Cast route for a receiver app.
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
