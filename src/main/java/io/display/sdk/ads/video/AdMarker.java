/*
 * An empty interface: implementing it adds a type, no methods.
 */
package io.display.sdk.ads.video;

public interface AdMarker {
}
