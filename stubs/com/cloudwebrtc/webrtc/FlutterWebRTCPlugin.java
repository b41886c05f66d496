// Stand-in for the flutter-webrtc plugin (not served): it holds the app's local tracks by id.
package com.cloudwebrtc.webrtc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterWebRTCPlugin {
    public static FlutterWebRTCPlugin sharedSingleton;

    public final Map<String, LocalTrack> localTracks = new ConcurrentHashMap<>();

    public LocalTrack getLocalTrack(String trackId) {
        return localTracks.get(trackId);
    }
}
