package app.ui.handlers;

/**
 * Queue limit of one stream of the local server; nothing limits a queue by it here.
 */
public final class StreamQueue {
    public int queueSize = 10;
}
