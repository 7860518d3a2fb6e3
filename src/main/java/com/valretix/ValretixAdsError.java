package com.valretix;

/**
 * Why an ad could not be loaded or shown; passed to the ad listeners. Its ordinal is reported as
 * the error code of a failed platform (VideoAdStrategy), so the order of the constants matters.
 */
public enum ValretixAdsError {
    /**
     * An unexpected failure inside the SDK or a platform adapter.
     */
    INTERNAL_ERROR,
    /**
     * ValretixAds.init has not completed.
     */
    NOT_INITIALIZED,
    /**
     * The SDK or a platform could not be initialized.
     */
    INITIALIZE_FAILED,
    /**
     * The network is unavailable or a request failed.
     */
    NETWORK_ERROR,
    /**
     * The current network type is not allowed by the config (e.g. Wi-Fi only).
     */
    NETWORK_TYPE_NO_MATCH,
    /**
     * A method was called with a missing or bad argument.
     */
    INVALID_ARGUMENT,
    /**
     * The Activity is null or no longer usable.
     */
    ACTIVITY_ERROR,
    /**
     * The app key is missing or wrong.
     */
    APPKEY_ERROR,
    /**
     * The block id is missing or not in the config.
     */
    BLOCKID_ERROR,
    /**
     * The config could not be requested.
     */
    REQUEST_CONFIG_FAILED,
    /**
     * The config is missing, empty or invalid.
     */
    CONFIG_ERROR,
    /**
     * The config data are incomplete.
     */
    CONFIG_DATA_ERROR,
    /**
     * The third-party platform info in the config is missing or wrong.
     */
    THIRD_INFO_BEAN_ERROR,
    /**
     * A third-party ad SDK reported an error or is not available.
     */
    THIRD_PARTY_ERROR,
    /**
     * The request to a third-party ad SDK failed.
     */
    REQUEST_THIRD_PARTY_FAILED,
    /**
     * The ad info returned by the server is missing or invalid.
     */
    ADINFO_ERROR,
    /**
     * The image name or path of an ad is invalid.
     */
    IMAGE_NAME_ERROR,
    /**
     * An ad image could not be downloaded.
     */
    IMAGE_DOWNLOAD_FAILED,
    /**
     * The promoted app is already installed.
     */
    AD_INSTALLED,
    /**
     * The show limit of the block or platform is reached.
     */
    OUT_OF_SHOW_LIMIT,
    /**
     * The ad could not be shown.
     */
    SHOW_ERROR
}
