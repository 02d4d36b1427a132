// Stand-in for com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle (ANT+ plug-in library, not on
// Maven): closing it releases the device access it was returned for.
package com.dsi.ant.plugins.antplus.pccbase;

public class PccReleaseHandle<T extends AntPluginPcc> {
    private T pcc;
    private boolean closed;

    /** Called by the plug-in when access is granted (stand-in only). */
    public void setPcc(T pcc) {
        if (closed && pcc != null) {
            pcc.releaseAccess();
        } else {
            this.pcc = pcc;
        }
    }

    public void close() {
        closed = true;
        if (pcc != null) {
            pcc.releaseAccess();
            pcc = null;
        }
    }
}
