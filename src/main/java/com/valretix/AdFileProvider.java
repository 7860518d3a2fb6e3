package com.valretix;

import android.support.v4.content.FileProvider;

/**
 * SDK 自有的 FileProvider
 */
public class AdFileProvider extends FileProvider {

}
