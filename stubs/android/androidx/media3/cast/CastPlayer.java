/*
 * Stand-in for Media3's CastPlayer (androidx.media3:media3-cast): not the real library; it sends
 * nothing to a receiver. It follows the stand-in CastContext's SessionManager and tells its
 * SessionAvailabilityListener when a Cast session starts or ends, and it keeps and reports the
 * items, index, position, repeat and shuffle modes and play state it is given. The position
 * advances while it plays on a connected session, as the receiver's would, and stands still
 * once the session has ended.
 */
package androidx.media3.cast;

import android.os.Looper;
import android.os.SystemClock;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.SimpleBasePlayer;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.List;

public final class CastPlayer extends SimpleBasePlayer {
    private static final Commands AVAILABLE_COMMANDS = new Commands.Builder()
        .addAll(
            COMMAND_PLAY_PAUSE, COMMAND_PREPARE, COMMAND_STOP, COMMAND_SEEK_TO_DEFAULT_POSITION,
            COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, COMMAND_SEEK_TO_PREVIOUS,
            COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, COMMAND_SEEK_TO_NEXT, COMMAND_SEEK_TO_MEDIA_ITEM,
            COMMAND_SET_REPEAT_MODE, COMMAND_SET_SHUFFLE_MODE, COMMAND_GET_CURRENT_MEDIA_ITEM,
            COMMAND_GET_TIMELINE, COMMAND_GET_METADATA, COMMAND_SET_MEDIA_ITEM, COMMAND_CHANGE_MEDIA_ITEMS,
            COMMAND_RELEASE)
        .build();

    private final SessionManager sessionManager;
    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override public void onSessionStarting(CastSession session) { }
        @Override public void onSessionStarted(CastSession session, String sessionId) { setSessionAvailable(true); }
        @Override public void onSessionStartFailed(CastSession session, int error) { }
        @Override public void onSessionEnding(CastSession session) { }
        @Override public void onSessionEnded(CastSession session, int error) { setSessionAvailable(false); }
        @Override public void onSessionResuming(CastSession session, String sessionId) { }
        @Override public void onSessionResumed(CastSession session, boolean wasSuspended) { setSessionAvailable(true); }
        @Override public void onSessionResumeFailed(CastSession session, int error) { }
        @Override public void onSessionSuspended(CastSession session, int reason) { setSessionAvailable(false); }
    };

    private SessionAvailabilityListener availabilityListener;
    private boolean sessionAvailable;
    private List<MediaItemData> playlist = new ArrayList<>();
    private int currentIndex;
    private long positionMs;
    private long positionSinceRealtimeMs = SystemClock.elapsedRealtime();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean shuffleModeEnabled;

    public CastPlayer(CastContext castContext) {
        super(Looper.getMainLooper());
        sessionManager = castContext.getSessionManager();
        CastSession session = sessionManager.getCurrentCastSession();
        sessionAvailable = session != null && session.isConnected();
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
    }

    public boolean isCastSessionAvailable() {
        return sessionAvailable;
    }

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
        availabilityListener = listener;
    }

    private void setSessionAvailable(boolean available) {
        if (sessionAvailable == available) return;
        settlePosition();
        sessionAvailable = available;
        invalidateState();
        SessionAvailabilityListener listener = availabilityListener;
        if (listener == null) return;
        if (available) listener.onCastSessionAvailable(); else listener.onCastSessionUnavailable();
    }

    private boolean isAdvancing() {
        return sessionAvailable && playWhenReady && playbackState == STATE_READY;
    }

    private long currentPositionMs() {
        return isAdvancing() ? positionMs + (SystemClock.elapsedRealtime() - positionSinceRealtimeMs) : positionMs;
    }

    /** Fixes the position reached so far before anything that changes whether or from where it advances. */
    private void settlePosition() {
        positionMs = currentPositionMs();
        positionSinceRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void moveTo(int index, long startPositionMs) {
        currentIndex = index;
        positionMs = startPositionMs == C.TIME_UNSET ? 0 : startPositionMs;
        positionSinceRealtimeMs = SystemClock.elapsedRealtime();
    }

    /** Takes a changed list, keeping the current item where it still is, else the item now at its place. */
    private void replacePlaylist(List<MediaItemData> updated) {
        settlePosition();
        MediaItemData current = currentIndex < playlist.size() ? playlist.get(currentIndex) : null;
        int index = current == null ? -1 : updated.indexOf(current);
        playlist = updated;
        if (index < 0) moveTo(Math.max(0, Math.min(currentIndex, updated.size() - 1)), 0);
        else currentIndex = index;
        if (playlist.isEmpty()) playbackState = playbackState == STATE_IDLE ? STATE_IDLE : STATE_ENDED;
        else if (playbackState == STATE_ENDED) playbackState = STATE_READY;
    }

    private static List<MediaItemData> toItemData(List<MediaItem> mediaItems) {
        List<MediaItemData> items = new ArrayList<>();
        for (MediaItem mediaItem : mediaItems) {
            items.add(new MediaItemData.Builder(new Object()).setMediaItem(mediaItem).build());
        }
        return items;
    }

    @Override
    protected State getState() {
        State.Builder state = new State.Builder()
            .setAvailableCommands(AVAILABLE_COMMANDS)
            .setPlaylist(playlist)
            .setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setPlaybackState(playbackState)
            .setRepeatMode(repeatMode)
            .setShuffleModeEnabled(shuffleModeEnabled)
            .setContentPositionMs(this::currentPositionMs);
        if (!playlist.isEmpty()) state.setCurrentMediaItemIndex(currentIndex);
        return state.build();
    }

    @Override
    protected ListenableFuture<?> handleSetMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        playlist = toItemData(mediaItems);
        moveTo(startIndex == C.INDEX_UNSET ? 0 : startIndex, startPositionMs);
        if (playlist.isEmpty()) playbackState = playbackState == STATE_IDLE ? STATE_IDLE : STATE_ENDED;
        else if (playbackState != STATE_IDLE) playbackState = STATE_READY;
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleAddMediaItems(int index, List<MediaItem> mediaItems) {
        List<MediaItemData> updated = new ArrayList<>(playlist);
        updated.addAll(Math.min(index, updated.size()), toItemData(mediaItems));
        replacePlaylist(updated);
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleMoveMediaItems(int fromIndex, int toIndex, int newIndex) {
        List<MediaItemData> updated = new ArrayList<>(playlist);
        List<MediaItemData> moved = new ArrayList<>(updated.subList(fromIndex, toIndex));
        updated.subList(fromIndex, toIndex).clear();
        updated.addAll(Math.min(newIndex, updated.size()), moved);
        replacePlaylist(updated);
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleRemoveMediaItems(int fromIndex, int toIndex) {
        List<MediaItemData> updated = new ArrayList<>(playlist);
        updated.subList(fromIndex, Math.min(toIndex, updated.size())).clear();
        replacePlaylist(updated);
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handlePrepare() {
        settlePosition();
        playbackState = playlist.isEmpty() ? STATE_ENDED : STATE_READY;
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleSetPlayWhenReady(boolean playWhenReady) {
        settlePosition();
        this.playWhenReady = playWhenReady;
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleSeek(int mediaItemIndex, long positionMs, int seekCommand) {
        if (mediaItemIndex == C.INDEX_UNSET || mediaItemIndex >= playlist.size()) return Futures.immediateVoidFuture();
        moveTo(mediaItemIndex, positionMs);
        if (playbackState == STATE_ENDED) playbackState = STATE_READY;
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleStop() {
        settlePosition();
        playbackState = STATE_IDLE;
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleSetRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleSetShuffleModeEnabled(boolean shuffleModeEnabled) {
        this.shuffleModeEnabled = shuffleModeEnabled;
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleRelease() {
        sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
        return Futures.immediateVoidFuture();
    }
}
