/*
 * Receives setup success or failure and purchase response codes from the billing helper.
 */
package com.milenor.runmaster.iab;

public interface IabHelperCallback {
    public void onInitSuccess();
    public void onInitError();
    public void onAcknowledgePurchaseResponse(int responseCode);

}
