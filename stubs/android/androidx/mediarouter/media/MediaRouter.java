/*
 * Stand-in for AndroidX MediaRouter (androidx.mediarouter:mediarouter): not the real library; it
 * discovers no route on its own. It holds the phone's default route plus the routes a caller adds
 * with addRoute (a test stands in for the network this way), keeps the selected route, and tells
 * the registered callbacks whose selector a route matches, on the main thread as the real router
 * does. One router per application context, as the real one is one per process.
 */
package androidx.mediarouter.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;
    public static final int UNSELECT_REASON_ROUTE_CHANGED = 3;

    private static final Map<Context, MediaRouter> INSTANCES = new WeakHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RouteInfo defaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone", null, Collections.emptyList(), true);
    private final List<RouteInfo> routes = new ArrayList<>(Collections.singletonList(defaultRoute));
    private final Map<Callback, MediaRouteSelector> callbacks = new LinkedHashMap<>();
    private RouteInfo selectedRoute = defaultRoute;

    private MediaRouter() {
    }

    public static MediaRouter getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (INSTANCES) {
            MediaRouter router = INSTANCES.get(appContext);
            if (router == null) {
                router = new MediaRouter();
                INSTANCES.put(appContext, router);
            }
            return router;
        }
    }

    /** Makes a route known to the router, as if a provider had found it; callbacks hear onRouteAdded. */
    public synchronized RouteInfo addRoute(String id, String name, String description, String... controlCategories) {
        RouteInfo route = new RouteInfo(id, name, description, Arrays.asList(controlCategories), false);
        routes.add(route);
        dispatch(route, callback -> callback.onRouteAdded(this, route));
        return route;
    }

    /** Forgets a route, as if it had left the network; a selected route falls back to the default one. */
    public synchronized void removeRoute(RouteInfo route) {
        if (route.isDefault() || !routes.remove(route)) return;
        if (selectedRoute == route) selectRoute(defaultRoute);
        dispatch(route, callback -> callback.onRouteRemoved(this, route));
    }

    public synchronized void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        callbacks.put(callback, selector);
    }

    public synchronized void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public synchronized List<RouteInfo> getRoutes() {
        return new ArrayList<>(routes);
    }

    public synchronized RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public synchronized void selectRoute(RouteInfo route) {
        RouteInfo previous = selectedRoute;
        if (previous == route || !routes.contains(route)) return;
        selectedRoute = route;
        dispatch(previous, callback -> callback.onRouteUnselected(this, previous, UNSELECT_REASON_ROUTE_CHANGED));
        dispatch(route, callback -> callback.onRouteSelected(this, route, UNSELECT_REASON_ROUTE_CHANGED));
    }

    private interface Event {
        void deliver(Callback callback);
    }

    /** Only callbacks whose selector the route matches hear of it; they are called on the main thread. */
    private void dispatch(RouteInfo route, Event event) {
        List<Callback> targets = new ArrayList<>();
        for (Map.Entry<Callback, MediaRouteSelector> entry : callbacks.entrySet()) {
            if (route.matchesSelector(entry.getValue())) targets.add(entry.getKey());
        }
        mainHandler.post(() -> {
            for (Callback callback : targets) {
                synchronized (this) {
                    if (!callbacks.containsKey(callback)) continue;
                }
                event.deliver(callback);
            }
        });
    }

    public static final class RouteInfo {
        private final String id;
        private final String name;
        private final String description;
        private final List<String> controlCategories;
        private final boolean isDefault;

        RouteInfo(String id, String name, String description, List<String> controlCategories, boolean isDefault) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.controlCategories = new ArrayList<>(controlCategories);
            this.isDefault = isDefault;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public boolean isEnabled() {
            return true;
        }

        /** A route matches when it offers any of the selector's control categories. */
        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.getControlCategories()) {
                if (controlCategories.contains(category)) return true;
            }
            return false;
        }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route, int reason) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route, int reason) {
        }
    }
}
