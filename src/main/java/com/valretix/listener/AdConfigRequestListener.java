package com.valretix.listener;

/**
 * Told when a config request of AdConfigManager.syncConfig has finished.
 */
public interface AdConfigRequestListener {

    /**
     * @param blockId the block id the config was requested for
     */
    void onFinished(String blockId);
}
