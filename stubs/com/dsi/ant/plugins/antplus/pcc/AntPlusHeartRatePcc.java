// Stand-in for com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc (ANT+ plug-in library, not on
// Maven). The real class talks to the ANT Radio Service; here the radio is simulated: it has no
// ANT adapter until setAdapterPresent(true), and devices and heart beats are fed by the static
// simulate* methods (for tests). All callbacks run on the main thread, as the plug-in's do.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AntPlusHeartRatePcc extends AntPluginPcc {

    public enum DataState {
        LIVE_DATA, INITIAL_VALUE, ZERO_DETECTED, UNRECOGNIZED
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    // --- the simulated radio ---
    private static boolean adapterPresent;
    private static final List<AsyncScanController<AntPlusHeartRatePcc>> scans = new ArrayList<>();
    private static final Map<Integer, String> devicesInRange = new HashMap<>();
    private static final List<AntPlusHeartRatePcc> connected = new ArrayList<>();
    private static final Map<Integer, Long> beatCounts = new HashMap<>();

    private IHeartRateDataReceiver hrReceiver;

    private AntPlusHeartRatePcc(int deviceNumber, IDeviceStateChangeReceiver stateReceiver) {
        super(deviceNumber, stateReceiver);
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Whether this device has an ANT adapter (the simulated radio starts without one). */
    public static synchronized void setAdapterPresent(boolean present) {
        adapterPresent = present;
    }

    /** A heart-rate strap with this ANT device number comes in range; open scans report it. */
    public static synchronized void simulateScanResult(final int deviceNumber, final String name) {
        devicesInRange.put(deviceNumber, name);
        for (final AsyncScanController<AntPlusHeartRatePcc> scan : new ArrayList<>(scans)) {
            final AsyncScanController.AsyncScanResultDeviceInfo info =
                    new AsyncScanController.AsyncScanResultDeviceInfo(deviceNumber, name, false);
            onMain(() -> {
                if (!scan.isClosed()) {
                    scan.getReceiver().onSearchResult(info);
                }
            });
        }
    }

    /** The strap with this number sends a beat event with the computed heart rate. */
    public static synchronized void simulateHeartRate(int deviceNumber, final int bpm) {
        // The beat count is kept per device number across connections: the first call for a device
        // sends 1, each later call adds 1, until resetSimulation clears it.
        long count = beatCounts.containsKey(deviceNumber) ? beatCounts.get(deviceNumber) + 1 : 1;
        beatCounts.put(deviceNumber, count);
        final long beats = count;
        final long now = System.currentTimeMillis();
        for (final AntPlusHeartRatePcc pcc : new ArrayList<>(connected)) {
            if (pcc.getAntDeviceNumber() == deviceNumber) {
                onMain(() -> {
                    IHeartRateDataReceiver r = pcc.hrReceiver;
                    if (r != null && pcc.getCurrentDeviceState() == DeviceState.TRACKING) {
                        // The event time comes from the wall clock, not from a strap: now = 123456
                        // ms gives 123456 % 64000 = 59456, divided by 1000 to 59.456 seconds.
                        r.onNewHeartRateData(now, EnumSet.noneOf(EventFlag.class), bpm, beats,
                                new BigDecimal(now % 64000).divide(new BigDecimal(1000)), DataState.LIVE_DATA);
                    }
                });
            }
        }
    }

    /** The strap goes out of range: its connections report DEAD. */
    public static synchronized void simulateDeviceLost(int deviceNumber) {
        devicesInRange.remove(deviceNumber);
        for (final AntPlusHeartRatePcc pcc : new ArrayList<>(connected)) {
            if (pcc.getAntDeviceNumber() == deviceNumber) {
                connected.remove(pcc);
                onMain(() -> pcc.changeState(DeviceState.DEAD));
            }
        }
    }

    /** Forgets all simulated devices, scans and connections. */
    public static synchronized void resetSimulation() {
        adapterPresent = false;
        scans.clear();
        devicesInRange.clear();
        connected.clear();
        beatCounts.clear();
    }

    // --- the library's API ---
    public static AsyncScanController<AntPlusHeartRatePcc> requestAsyncScanController(
            Context context, int searchProximityThreshold,
            final AsyncScanController.IAsyncScanResultReceiver scanResultReceiver) {
        // Context and searchProximityThreshold are ignored in this stub; every device that
        // simulateScanResult put in range is reported to the new scan, whatever its distance.
        final AsyncScanController<AntPlusHeartRatePcc> controller =
                new AsyncScanController<>(scanResultReceiver, new Access());
        synchronized (AntPlusHeartRatePcc.class) {
            if (!adapterPresent) {
                onMain(() -> scanResultReceiver.onSearchStopped(RequestAccessResult.ADAPTER_NOT_DETECTED));
                return controller;
            }
            scans.add(controller);
            for (final Map.Entry<Integer, String> d : devicesInRange.entrySet()) {
                final AsyncScanController.AsyncScanResultDeviceInfo info =
                        new AsyncScanController.AsyncScanResultDeviceInfo(d.getKey(), d.getValue(), false);
                onMain(() -> {
                    if (!controller.isClosed()) {
                        scanResultReceiver.onSearchResult(info);
                    }
                });
            }
        }
        return controller;
    }

    public boolean subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        this.hrReceiver = receiver;
        return true;
    }

    @Override
    public void releaseAccess() {
        synchronized (AntPlusHeartRatePcc.class) {
            connected.remove(this);
        }
        hrReceiver = null;
        super.releaseAccess();
    }

    private static class Access implements AsyncScanController.AccessProvider<AntPlusHeartRatePcc> {
        @Override
        public void requestAccess(final AsyncScanController.AsyncScanResultDeviceInfo device,
                                  final PccReleaseHandle<AntPlusHeartRatePcc> handle,
                                  final IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
                                  final IDeviceStateChangeReceiver stateReceiver) {
            synchronized (AntPlusHeartRatePcc.class) {
                if (!adapterPresent) {
                    onMain(() -> resultReceiver.onResultReceived(null, RequestAccessResult.ADAPTER_NOT_DETECTED, DeviceState.DEAD));
                    return;
                }
                // Access is granted or refused at once from the simulated range table, with no
                // radio search, so a device that is not in range gets SEARCH_TIMEOUT straight
                // away.
                if (device == null || !devicesInRange.containsKey(device.getAntDeviceNumber())) {
                    onMain(() -> resultReceiver.onResultReceived(null, RequestAccessResult.SEARCH_TIMEOUT, DeviceState.DEAD));
                    return;
                }
                final AntPlusHeartRatePcc pcc = new AntPlusHeartRatePcc(device.getAntDeviceNumber(), stateReceiver);
                connected.add(pcc);
                handle.setPcc(pcc);
                onMain(() -> resultReceiver.onResultReceived(pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING));
            }
        }

        @Override
        public void closed(AsyncScanController<AntPlusHeartRatePcc> controller) {
            synchronized (AntPlusHeartRatePcc.class) {
                scans.remove(controller);
            }
        }
    }
}
