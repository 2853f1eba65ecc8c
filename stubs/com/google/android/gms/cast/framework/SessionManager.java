// Stand-in for Google Play services' SessionManager. As in the real framework, a session starts when
// MediaRouter selects a route of a Cast receiver and ends when that route is unselected or the app ends it.
package com.google.android.gms.cast.framework;

import androidx.annotation.NonNull;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class SessionManager {
    private final MediaRouter router;
    private final Set<SessionManagerListener<Session>> listeners = new LinkedHashSet<>();
    private CastSession currentSession;

    SessionManager(MediaRouter router, String castCategory) {
        this.router = router;
        MediaRouteSelector selector = new MediaRouteSelector.Builder().addControlCategory(castCategory).build();
        router.addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(@NonNull MediaRouter router, @NonNull MediaRouter.RouteInfo route, int reason) {
                startSession(route);
            }

            @Override
            public void onRouteUnselected(@NonNull MediaRouter router, @NonNull MediaRouter.RouteInfo route, int reason) {
                if (currentSession != null && currentSession.route == route) {
                    endSession();
                }
            }
        });
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /**
     * stopCasting is ignored here; in Play services true also stops the receiver application,
     * while false only disconnects.
     */
    public void endCurrentSession(boolean stopCasting) {
        if (currentSession != null) {
            endSession();
            router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
    }

    private void startSession(MediaRouter.RouteInfo route) {
        currentSession = new CastSession(route);
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionStarting(currentSession);
        }
        String sessionId = UUID.randomUUID().toString();
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionStarted(currentSession, sessionId);
        }
    }

    private void endSession() {
        CastSession session = currentSession;
        currentSession = null;
        for (SessionManagerListener<Session> listener : listeners) {
            listener.onSessionEnding(session);
        }
        for (SessionManagerListener<Session> listener : listeners) {
            // The error is always 0 here; Play services passes the status the session actually
            // ended with.
            listener.onSessionEnded(session, 0);
        }
    }
}
