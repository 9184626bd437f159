// Stand-in for the live-push library's status report passed to IStatusCallback.
package rtmp;

public final class LiveStatus {
    public final String url;

    public LiveStatus(String url) {
        this.url = url;
    }
}
