// Stand-in for Google Play services' CastContext, which runs only inside the Play services app of a
// real device. It reads the app's OptionsProvider as the real one does, adds the Cast receiver
// stand-in (ReceiverRouteProvider) to the real androidx MediaRouter and hands out the SessionManager.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

public class CastContext {
    static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext sharedInstance;
    private final Context applicationContext;
    private final SessionManager sessionManager;

    private CastContext(Context applicationContext, CastOptions options) {
        this.applicationContext = applicationContext;
        String castCategory = CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId());
        MediaRouter router = MediaRouter.getInstance(applicationContext);
        router.addProvider(new ReceiverRouteProvider(applicationContext, castCategory));
        sessionManager = new SessionManager(router, castCategory);
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // A different application context makes a new instance here, since each Robolectric test
        // has its own application; the Play services CastContext keeps one instance for the
        // process.
        if (sharedInstance == null || sharedInstance.applicationContext != applicationContext) {
            sharedInstance = new CastContext(applicationContext, readOptions(applicationContext));
        }
        return sharedInstance;
    }

    private static CastOptions readOptions(Context context) {
        String providerName;
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            providerName = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Failed to read the application's meta-data", e);
        }
        if (providerName == null) {
            throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider"
                    + " must be provided as a metadata in the AndroidManifest.xml with key " + OPTIONS_PROVIDER_CLASS_NAME_KEY);
        }
        try {
            OptionsProvider provider = (OptionsProvider) Class.forName(providerName).getDeclaredConstructor().newInstance();
            return provider.getCastOptions(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to initialize CastContext", e);
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
