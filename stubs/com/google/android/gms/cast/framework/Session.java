// Stand-in for Google Play services' Session: a connection to a receiver.
package com.google.android.gms.cast.framework;

/**
 * Empty here; Play services' Session reports connection state and id.
 */
public abstract class Session {
}
