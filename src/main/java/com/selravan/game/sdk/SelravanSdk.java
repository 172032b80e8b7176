/*
 * Holds one process-wide Settings value, an environment name and an adult flag, which init stores
 * and getSettings returns to any caller.
 */
package com.selravan.game.sdk;

public final class SelravanSdk {

    public final static class Settings {
        private final String environment;
        private final boolean isAdult;

        public Settings(String environment, boolean isAdult) {
            this.environment = environment;
            this.isAdult = isAdult;
        }

        public String getEnvironment() {
            return environment;
        }

        public boolean isAdult() {
            return isAdult;
        }
    }

    /**
     * This is null until init runs, and each later init replaces it for every reader.
     */
    private static Settings settings;

    private SelravanSdk() {}

    public static void init(Settings sdkSettings) {
        settings = sdkSettings;
    }

    public static Settings getSettings() {
        return settings;
    }
}
