/*
 * Holds only a static initializer, which fetches this class's loader and discards it.
 */
package com.valretix.platform.core;

public final class PlatformManager {

	static {
		PlatformManager.class.getClassLoader();
	}

}
