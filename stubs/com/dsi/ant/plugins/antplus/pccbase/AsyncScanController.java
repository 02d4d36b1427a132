// Stand-in for com.dsi.ant.plugins.antplus.pccbase.AsyncScanController (ANT+ plug-in library, not
// on Maven): an open background scan that reports devices found; a found device can be asked for
// access. Scan results come from the simulated radio in AntPlusHeartRatePcc.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public class AsyncScanController<T extends AntPluginPcc> {
    public interface IAsyncScanResultReceiver {
        void onSearchStopped(RequestAccessResult reason);

        void onSearchResult(AsyncScanResultDeviceInfo deviceFound);
    }

    /** A device seen by a scan; plain fields, so it survives a JSON round trip. */
    public static class AsyncScanResultDeviceInfo {
        private final int antDeviceNumber;
        private final String deviceDisplayName;
        private final boolean isAlreadyConnected;

        public AsyncScanResultDeviceInfo(int antDeviceNumber, String deviceDisplayName, boolean isAlreadyConnected) {
            this.antDeviceNumber = antDeviceNumber;
            this.deviceDisplayName = deviceDisplayName;
            this.isAlreadyConnected = isAlreadyConnected;
        }

        public int getAntDeviceNumber() {
            return antDeviceNumber;
        }

        public String getDeviceDisplayName() {
            return deviceDisplayName;
        }

        public boolean isAlreadyConnected() {
            return isAlreadyConnected;
        }
    }

    /** Opens the device connection for a found device; answers with a result code. */
    public interface AccessProvider<T extends AntPluginPcc> {
        void requestAccess(AsyncScanResultDeviceInfo device, PccReleaseHandle<T> handle,
                           AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver,
                           AntPluginPcc.IDeviceStateChangeReceiver stateReceiver);

        void closed(AsyncScanController<T> controller);
    }

    private final IAsyncScanResultReceiver receiver;
    private final AccessProvider<T> provider;
    private boolean closed;

    public AsyncScanController(IAsyncScanResultReceiver receiver, AccessProvider<T> provider) {
        this.receiver = receiver;
        this.provider = provider;
    }

    public IAsyncScanResultReceiver getReceiver() {
        return receiver;
    }

    public boolean isClosed() {
        return closed;
    }

    public PccReleaseHandle<T> requestDeviceAccess(AsyncScanResultDeviceInfo device,
                                                   AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver,
                                                   AntPluginPcc.IDeviceStateChangeReceiver stateReceiver) {
        PccReleaseHandle<T> handle = new PccReleaseHandle<>();
        if (closed) {
            resultReceiver.onResultReceived(null, RequestAccessResult.BAD_PARAMS, DeviceState.DEAD);
            return handle;
        }
        provider.requestAccess(device, handle, resultReceiver, stateReceiver);
        return handle;
    }

    public void closeScanController() {
        if (!closed) {
            closed = true;
            provider.closed(this);
        }
    }
}
