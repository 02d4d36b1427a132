// Stand-in for com.dsi.ant.plugins.antplus.pcc.defines.EventFlag (ANT+ plug-in library, not on Maven).
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag {
    UNRECOGNIZED_FLAG_PRESENT
}
