/*
 * One push address: a title, server, stream key and the SRT options that AppUtils.buildUrl writes
 * into the query.
 */
package app.ui.handlers;

public final class LivePushUrl {
    public String title;
    public String rtmpUrl;
    public String rtmpServer;
    public String rtmpStreamKey;
    public String srtMode;
    public long srtLatency;
    public int srtLossMaxTtl;
    public long srtMaxBw;
    public int srtOverheadBw;
    public int srtKeyLength;
    public String srtPassphrase;
}
