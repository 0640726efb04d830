// Stand-in for CWAC-Camera's PictureTransaction: one picture request, with the host that receives it.
package com.commonsware.cwac.camera;

/**
 * One picture request: the host that receives the picture and whether it wants the JPEG bytes.
 */
public class PictureTransaction {

    final CameraHost host;
    boolean needByteArray = true;

    public PictureTransaction(CameraHost host) {
        this.host = host;
    }
}
