package app.ui.handlers;

/**
 * Queue limit of one stream of the local server.
 */
public final class StreamQueue {
    public int queueSize = 10;
}
