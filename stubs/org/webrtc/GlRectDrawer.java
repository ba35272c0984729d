/*
 * Stand-in for WebRTC's org.webrtc.GlRectDrawer (not served). Nothing is drawn with GL here.
 */
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {
    @Override
    public void release() {
    }
}
