/*
 * Stand-in for AndroidX MediaRouter's MediaControlIntent (androidx.mediarouter:mediarouter): not
 * the real library; it only names the remote-playback control category the app asks routes for.
 */
package androidx.mediarouter.media;

public final class MediaControlIntent {
    public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";

    private MediaControlIntent() {
    }
}
