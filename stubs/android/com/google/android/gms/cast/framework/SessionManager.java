/*
 * Stand-in for Google Play services' SessionManager (play-services-cast-framework): not the real
 * SDK; it connects to no receiver. CastContext hands it the Cast route the MediaRouter selects: it
 * starts a CastSession for it (onSessionStarting, then onSessionStarted once "connected", on the
 * main thread) and ends it when the route is unselected or endCurrentSession is called, telling its
 * listeners as the real framework does.
 */
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;
import androidx.mediarouter.media.MediaRouter;
import com.google.android.gms.cast.CastDevice;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private volatile CastSession currentSession;
    private int sessionCount;

    SessionManager() {
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    @SuppressWarnings("unchecked")
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (sessionClass.isAssignableFrom(CastSession.class) && !listeners.contains(listener)) {
            listeners.add((SessionManagerListener<CastSession>) listener);
        }
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) return;
        currentSession = null;
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnding(session);
        session.setConnected(false);
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnded(session, 0);
    }

    void startSession(MediaRouter.RouteInfo route) {
        endCurrentSession(true);
        CastSession session = new CastSession(route.getId(), new CastDevice(route.getName()));
        String sessionId = "session-" + (++sessionCount);
        currentSession = session;
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarting(session);
        mainHandler.post(() -> {
            if (currentSession != session) return;
            session.setConnected(true);
            for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarted(session, sessionId);
        });
    }

    void endSessionOnRoute(MediaRouter.RouteInfo route) {
        CastSession session = currentSession;
        if (session != null && session.routeId.equals(route.getId())) endCurrentSession(true);
    }
}
