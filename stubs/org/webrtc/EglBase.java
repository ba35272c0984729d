/*
 * Stand-in for WebRTC's org.webrtc.EglBase (not served). There is no GL context on this host:
 * create() gives an object whose context the renderers accept and ignore.
 */
package org.webrtc;

public class EglBase {
    public static final int[] CONFIG_PLAIN = new int[0];

    public interface Context {
    }

    private final Context context = new Context() {
    };
    private boolean released;

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        released = true;
    }
}
