// Stand-in for CWAC-Camera's ZoomTransaction: a zoom request on a CameraView.
package com.commonsware.cwac.camera;

/**
 * A request to zoom a CameraView to a level; the plain camera has no zoom to apply it to.
 */
public class ZoomTransaction {

    final int level;

    ZoomTransaction(int level) {
        this.level = level;
    }
}
