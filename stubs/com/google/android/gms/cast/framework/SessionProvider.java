// Stand-in for Google Play services' SessionProvider, named by OptionsProvider; none are used here.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
