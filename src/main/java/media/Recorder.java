/*
 * Streams received bytes into a file, which the constructor creates or truncates. Call write as
 * data arrives, then finish to flush and sync it to storage, then close.
 */
package media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes bytes that a client sends to the server into a file.
 */
public final class Recorder {
    public final FileOutputStream output;

    public Recorder(File file) throws IOException {
        this.output = new FileOutputStream(file);
    }

    public final void write(byte[] data, int length) throws IOException {
        this.output.write(data, 0, length);
    }

    public final void finish() throws IOException {
        this.output.flush();
        this.output.getFD().sync();
    }

    public final void close() throws IOException {
        this.output.close();
    }
}
