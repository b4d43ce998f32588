/*
 * Stand-in for Google Play services' CastContext (play-services-cast-framework): not the real SDK;
 * it finds no receiver on its own. It watches the stand-in MediaRouter for routes that carry the
 * Cast category of the default media receiver: selecting one starts a CastSession through its
 * SessionManager, unselecting it ends that session. One context per application context.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

public final class CastContext {
    private static final Map<Context, CastContext> INSTANCES = new WeakHashMap<>();

    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context appContext) {
        MediaRouteSelector castSelector = new MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
            .build();
        MediaRouter.getInstance(appContext).addCallback(castSelector, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
                sessionManager.startSession(route);
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
                sessionManager.endSessionOnRoute(route);
            }
        }, 0);
    }

    /** The context is made on the given executor, as the real one is loaded, and the task completes with it. */
    public static Task<CastContext> getSharedInstance(Context context, Executor executor) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        TaskCompletionSource<CastContext> result = new TaskCompletionSource<>();
        executor.execute(() -> {
            CastContext castContext;
            synchronized (INSTANCES) {
                castContext = INSTANCES.get(appContext);
                if (castContext == null) {
                    castContext = new CastContext(appContext);
                    INSTANCES.put(appContext, castContext);
                }
            }
            result.setResult(castContext);
        });
        return result.getTask();
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
