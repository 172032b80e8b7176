/*
 * Keeps one process-wide VersionConfig, which holds the latest version code, a force-update flag,
 * a description and an update URL. setVersionConfig stores it and getVersionConfig reads it back.
 * The tests expect SelravanUtil to compare that code with the installed app's version code and to
 * download from that URL.
 */
package com.selravan.game.sdk.core;

public final class SelravanSdkCore {

    public final static class VersionConfig {
        private final long code;
        private final boolean isForceUpdate;
        private final String description;
        private final String updateUrl;

        public VersionConfig(long code, boolean isForceUpdate, String description, String updateUrl) {
            this.code = code;
            this.isForceUpdate = isForceUpdate;
            this.description = description;
            this.updateUrl = updateUrl;
        }

        public long getCode() {
            return code;
        }

        public boolean isForceUpdate() {
            return isForceUpdate;
        }

        public String getDescription() {
            return description;
        }

        public String getUpdateUrl() {
            return updateUrl;
        }
    }

    /**
     * This is null until setVersionConfig runs, and each call replaces the previous config for
     * every reader.
     */
    private static VersionConfig versionConfig;

    private SelravanSdkCore() {}

    public static void setVersionConfig(VersionConfig config) {
        versionConfig = config;
    }

    public static VersionConfig getVersionConfig() {
        return versionConfig;
    }
}
