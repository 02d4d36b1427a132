/*
 * Callback that receives the parsed GPX, or null when the fetch or parse failed.
 */
package com.milenor.runmaster.gpx.task;

import com.milenor.runmaster.gpx.domain.Gpx;

public interface GpxFetchedAndParsed {
    public void onGpxFetchedAndParsed(Gpx gpx);
}
