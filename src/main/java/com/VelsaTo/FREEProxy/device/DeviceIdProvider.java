/*
 * Gives a random UUID made on the first call and stored under "UUID", so later calls return the
 * same one; SettingsStore.init must have run.
 */
package com.VelsaTo.FREEProxy.device;

import com.VelsaTo.FREEProxy.SettingsStore;

import java.util.UUID;

public class DeviceIdProvider {
    public static String getUuid() {
        String uuid = SettingsStore.getInstance().get("UUID");
        if (uuid == "") {
            uuid = UUID.randomUUID().toString();
            SettingsStore.getInstance().put("UUID", uuid);
        }
        return uuid;
    }
}
