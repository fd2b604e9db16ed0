package com.adventnet.me.opmanager.service.tpiservice.model;

import java.util.Map;

/**
 * The settings of one integrated TPI: its ID, its asset permission flags and its named properties
 * (for the service desk: "url", "authKey" and "deleteCIAuto").
 */
public class TPISettings {
    private final Long id;
    /**
     * One '0' or '1' flag per permission. The third one allows deleting CIs.
     */
    private final String asset_permission;
    private final Map<String, String> properties;

    public TPISettings(Long id, String asset_permission, Map<String, String> properties) {
        this.id = id;
        this.asset_permission = asset_permission;
        this.properties = properties;
    }

    public Long getId() {
        return this.id;
    }

    public String getAsset_permission() {
        return this.asset_permission;
    }

    public String getTPIPropValueWithKey(String key) {
        return this.properties.get(key);
    }
}
