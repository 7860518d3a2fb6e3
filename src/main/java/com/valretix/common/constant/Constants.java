package com.valretix.common.constant;

/**
 * Shared constants. CLASS_NAME_SKEY, INIT and KEY_OTHER_SKEY name the optional companion class,
 * its init method and its key for BootstrapHelper.initOther; this build ships no companion, so
 * they are empty and initOther finds nothing.
 */
public class Constants {

    public static final String CLASS_NAME_SKEY = "";

    public static final String INIT = "";

    public static final String KEY_OTHER_SKEY = "";
}
