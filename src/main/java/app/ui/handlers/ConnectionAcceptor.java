/*
 * Accepts TCP connections in a loop and passes each accepted socket to a pool of four worker
 * threads as an ExecutorTask with code 6. The loop ends when the socket is null or closed, or when
 * accept throws, which happens when the socket is closed from another thread.
 */
package app.ui.handlers;


import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ConnectionAcceptor extends Thread {
    public final ServerSocket serverSocket;
    public final MjpegServer server;
    public final ExecutorService workers;

    public ConnectionAcceptor(MjpegServer server, ServerSocket serverSocket) {
        this.server = server;
        this.serverSocket = serverSocket;
        // At most four tasks run at once; further accepted sockets wait in the pool's unbounded
        // queue.
        this.workers = Executors.newFixedThreadPool(4);
    }

    @Override
    public final void run() {
        this.setName("AcceptThread");

        while(true) {
            ServerSocket serverSocket = this.serverSocket;
            if (serverSocket == null || serverSocket.isClosed()) {
                return;
            }

            try {
                Socket socket = serverSocket.accept();
                this.workers.submit(new ExecutorTask(this, 6, socket));
            } catch (Exception e) {
                return;
            }
        }
    }
}
