package app.ui.handlers;

import android.util.SparseIntArray;

/**
 * UPnP state of the local server: whether a gateway answered, its external address and the
 * external port mapped to each local port.
 */
public final class PortMapping {
    public boolean available;
    public String externalAddress;
    public final SparseIntArray mappedPorts = new SparseIntArray();
}
