// Stand-in for com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc (ANT+ plug-in library, not on
// Maven): the base of a connection to one ANT+ device. The ANT radio itself is simulated in
// AntPlusHeartRatePcc.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public abstract class AntPluginPcc {
    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    protected final int antDeviceNumber;
    protected DeviceState state = DeviceState.TRACKING;
    protected IDeviceStateChangeReceiver stateReceiver;

    protected AntPluginPcc(int antDeviceNumber, IDeviceStateChangeReceiver stateReceiver) {
        this.antDeviceNumber = antDeviceNumber;
        this.stateReceiver = stateReceiver;
    }

    /** Name of the ANT service app the plug-in needs (the ANT Radio Service). */
    public static String getMissingDependencyName() {
        return "ANT Radio Service";
    }

    public static String getMissingDependencyPackageName() {
        return "com.dsi.ant.service.socket";
    }

    public int getAntDeviceNumber() {
        return antDeviceNumber;
    }

    public DeviceState getCurrentDeviceState() {
        return state;
    }

    public void releaseAccess() {
        state = DeviceState.DEAD;
        stateReceiver = null;
    }

    protected void changeState(DeviceState newState) {
        state = newState;
        IDeviceStateChangeReceiver r = stateReceiver;
        if (r != null) {
            r.onDeviceStateChange(newState);
        }
    }
}
