package app.ui.handlers;

import java.net.Socket;

/**
 * One client connection kept open by the local server.
 */
public final class StreamClient {
    public final Socket socket;
    // An audio client has had the Ogg stream's header pages.
    public boolean headerSent;

    public StreamClient(Socket socket) {
        this.socket = socket;
    }
}
