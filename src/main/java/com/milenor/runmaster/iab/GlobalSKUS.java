/*
 * Holds four fixed string identifiers as public constants, so callers share one definition. The
 * class has no behavior.
 */
package com.milenor.runmaster.iab;

public class GlobalSKUS {
    public static final String ITEM_SKU_TEST = "android.test.purchased";
    public static final String ITEM_SKU_SUBS_1 = "com.milenor.runmaster.premium.type.subs";
    public static final String ITEM_SKU_SUBS_2 = "com.milenor.runmaster.premium.type.subs1";
    public static final String ITEM_SKU_INAPP = "com.milenor.runmaster.premium.type.iapp";
}
