// Stand-in for Google Play services' CastSession: the session with the receiver of a selected route.
package com.google.android.gms.cast.framework;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    final MediaRouter.RouteInfo route;
    private final RemoteMediaClient remoteMediaClient;

    CastSession(MediaRouter.RouteInfo route) {
        this.route = route;
        remoteMediaClient = new RemoteMediaClient(route.getName());
    }

    /**
     * Never null here; Play services gives null while disconnected.
     */
    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
