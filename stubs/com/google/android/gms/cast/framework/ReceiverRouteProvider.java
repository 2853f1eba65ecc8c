// Stand-in for the Cast receiver devices on the network: publishes to the real androidx MediaRouter one
// route per receiver named in the system property streamapp.cast.receivers (comma-separated; none set,
// none published), each time a discovery is requested, as a scan finds them.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

class ReceiverRouteProvider extends MediaRouteProvider {
    static final String RECEIVERS_PROPERTY = "streamapp.cast.receivers";
    private final String castCategory;

    ReceiverRouteProvider(Context context, String castCategory) {
        super(context);
        this.castCategory = castCategory;
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        if (request == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO);
        filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        filter.addCategory(castCategory);
        MediaRouteProviderDescriptor.Builder found = new MediaRouteProviderDescriptor.Builder();
        for (String name : System.getProperty(RECEIVERS_PROPERTY, "").split(",")) {
            if (!name.trim().isEmpty()) {
                Bundle scan = new Bundle();
                scan.putLong("foundAt", System.currentTimeMillis());
                found.addRoute(new MediaRouteDescriptor.Builder(name.trim(), name.trim())
                        .addControlFilter(filter)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setExtras(scan)
                        .build());
            }
        }
        setDescriptor(found.build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        // An empty controller, so selecting, unselecting or changing volume reaches no device,
        // unlike the Cast route provider in Play services, which connects to the receiver.
        return new RouteController() {
        };
    }
}
