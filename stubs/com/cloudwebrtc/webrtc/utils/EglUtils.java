// Stand-in for the flutter-webrtc plugin's shared EGL context (not served).
package com.cloudwebrtc.webrtc.utils;

import org.webrtc.EglBase;

public class EglUtils {
    private static final EglBase.Context ROOT = new EglBase.Context() {
    };

    public static EglBase.Context getRootEglBaseContext() {
        return ROOT;
    }
}
