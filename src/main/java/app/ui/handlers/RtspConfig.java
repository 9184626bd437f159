package app.ui.handlers;

/**
 * RTSP setting of the local server.
 */
public final class RtspConfig {
    public boolean enabled;

    public final boolean isEnabled() {
        return this.enabled;
    }
}
