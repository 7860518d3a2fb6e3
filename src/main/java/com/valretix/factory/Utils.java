/*
 * Joins names with colons into string keys; NativeFactory caches instances under
 * generateUniquePlatformKey, so "GDT2" and "u1" give "GDT2:u1".
 */
package com.valretix.factory;

public final class Utils {

    /**
     * 由频道名字和Unit id产生唯一ID
     * @param platformName
     * @param unitId
     * @return
     */
    public static String generateUniquePlatformKey(String platformName, String unitId) {
        return platformName + ":" + unitId;
    }

    public static String generateUniquePlatformId(String platformName, String unitId, String uniqueId) {
        return platformName + ":" + unitId + ":" + uniqueId;
    }

}
