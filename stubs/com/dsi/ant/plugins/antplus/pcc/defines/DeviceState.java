// Stand-in for com.dsi.ant.plugins.antplus.pcc.defines.DeviceState (ANT+ plug-in library, not on Maven).
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
    DEAD, CLOSED, SEARCHING, TRACKING, PROCESSING_REQUEST, UNRECOGNIZED
}
