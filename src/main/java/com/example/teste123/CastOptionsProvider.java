/*
 * Supplies the Cast options that CastContext reads once, when it is first made: sessions go to the
 * default media receiver's application ID, and no session providers are added beyond the Cast one.
 */
package com.example.teste123;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

// Named in the manifest (OPTIONS_PROVIDER_CLASS_NAME): the Cast options that CastContext starts with.
// buildMediaInfo sends a plain HLS stream, which the default media receiver plays.
public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null stands for no extra session providers; getCastOptions is the only method
        // CastContext calls here.
        return null;
    }
}
