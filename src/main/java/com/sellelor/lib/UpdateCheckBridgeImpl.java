/*
 * Each method passes the context given at construction to a static DDUtil method. The bridge keeps
 * no other state.
 */
package com.sellelor.lib;

import android.content.Context;

/** The bridge the native engine asks during its update check: stored user properties and package and device facts.
 */
public class UpdateCheckBridgeImpl {
    /**
     * Held for the bridge's whole lifetime and used by every call.
     */
    private final Context context;

    public UpdateCheckBridgeImpl(Context context) {
        this.context = context;
    }

    public void setUserProperty(String propertyName, byte[] propertyData) {
        DDUtil.setUserPropertyStatic(context, propertyName, propertyData);
    }

    public byte[] getUserProperty(String propertyName) {
        return DDUtil.getUserPropertyStatic(context, propertyName);
    }

    public long getPackageVersionCode() {
        return DDUtil.getPackageVersionCode(context);
    }

    public String getPackageVersion() {
        return DDUtil.getPackageVersion(context);
    }

    public String getPackageName() {
        return DDUtil.getPackageName(context);
    }

    public String getDeviceUuid() {
        return DDUtil.getDeviceUuid(context);
    }
}
