// Stand-in for WebRTC's texture-to-I420 converter (a renderer: not rebuilt); nothing here converts.
package org.webrtc;

public class YuvConverter {
    /**
     * This is empty here, unlike WebRTC, which frees GL resources.
     */
    public void release() {
    }
}
