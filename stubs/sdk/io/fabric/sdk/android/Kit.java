// Stand-in for Fabric's Kit: a service that Fabric.with starts, such as Crashlytics.
package io.fabric.sdk.android;

/**
 * A service started by Fabric.with and handed out by Fabric.getKit.
 */
public abstract class Kit {
}
