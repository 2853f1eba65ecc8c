// Stand-in for Google Play services' RemoteMediaClient and for the Cast receiver device behind it: the
// receiver takes the media and logs, under the tag CastReceiver, what it was given to play.
package com.google.android.gms.cast.framework.media;

import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;

public class RemoteMediaClient {
    private final String receiverName;

    public RemoteMediaClient(String receiverName) {
        this.receiverName = receiverName;
    }

    /**
     * Returns void here, while Play services returns a PendingResult that reports whether the load
     * succeeded.
     */
    public void load(MediaInfo mediaInfo, MediaLoadOptions loadOptions) {
        MediaMetadata metadata = mediaInfo.getMetadata();
        Log.i("CastReceiver", receiverName + " plays " + mediaInfo.getContentId()
                + " contentType=" + mediaInfo.getContentType()
                + " streamType=" + (mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE ? "LIVE" : mediaInfo.getStreamType())
                + " title=" + (metadata == null ? null : metadata.getString(MediaMetadata.KEY_TITLE))
                + " subtitle=" + (metadata == null ? null : metadata.getString(MediaMetadata.KEY_SUBTITLE))
                + " autoplay=" + loadOptions.getAutoplay() + " position=" + loadOptions.getPlayPosition());
    }
}
