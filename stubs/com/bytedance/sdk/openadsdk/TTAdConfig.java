// Plain stand-in for the Pangle ad SDK, written from the app's calls; it shows placeholder ads only.
package com.bytedance.sdk.openadsdk;

/**
 * Only data is read back in this stub, through getData and withData; the app id, network types and
 * flags change nothing here, whereas the real SDK uses them when it initialises.
 */
public final class TTAdConfig {
    private final String appId;
    private final int[] directDownloadNetworkTypes;
    private final String data;
    private final boolean useTextureView;
    private final boolean allowShowNotify;
    private final boolean debug;
    private final boolean supportMultiProcess;

    private TTAdConfig(String appId, int[] directDownloadNetworkTypes, String data, boolean useTextureView,
                       boolean allowShowNotify, boolean debug, boolean supportMultiProcess) {
        this.appId = appId;
        this.directDownloadNetworkTypes = directDownloadNetworkTypes;
        this.data = data;
        this.useTextureView = useTextureView;
        this.allowShowNotify = allowShowNotify;
        this.debug = debug;
        this.supportMultiProcess = supportMultiProcess;
    }

    public String getData() {
        return data;
    }

    /** A copy of this config with other data (used by TTAdSdk.updateAdConfig). */
    TTAdConfig withData(String newData) {
        return new TTAdConfig(appId, directDownloadNetworkTypes, newData, useTextureView, allowShowNotify,
                debug, supportMultiProcess);
    }

    public static class Builder {
        private String appId;
        private int[] directDownloadNetworkTypes;
        private String data;
        private boolean useTextureView;
        private boolean allowShowNotify;
        private boolean debug;
        private boolean supportMultiProcess;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder directDownloadNetworkType(int... types) {
            this.directDownloadNetworkTypes = types == null ? new int[0] : types.clone();
            return this;
        }

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        public Builder useTextureView(boolean useTextureView) {
            this.useTextureView = useTextureView;
            return this;
        }

        public Builder allowShowNotify(boolean allowShowNotify) {
            this.allowShowNotify = allowShowNotify;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder supportMultiProcess(boolean supportMultiProcess) {
            this.supportMultiProcess = supportMultiProcess;
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(appId, directDownloadNetworkTypes, data, useTextureView, allowShowNotify,
                    debug, supportMultiProcess);
        }
    }
}
