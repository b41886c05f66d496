// Stand-in for the flutter-webrtc plugin's local track (not served).
package com.cloudwebrtc.webrtc;

public class LocalTrack {
    public final String id;

    public LocalTrack(String id) {
        this.id = id;
    }
}
