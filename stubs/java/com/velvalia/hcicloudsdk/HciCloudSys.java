/*
 * Stand-in for the cloud speech SDK's system module, which can't be had here. It only checks that
 * the init config names an app key, a developer key and a cloud URL; no cloud is contacted.
 */
package com.velvalia.hcicloudsdk;

public class HciCloudSys {
	public static final int HCI_ERR_NONE = 0;
	public static final int HCI_ERR_CONFIG_INVALID = 1;
	public static final int HCI_ERR_SYS_ALREADY_INIT = 101;

	private static final String[] REQUIRED_KEYS = { "appKey", "developerKey", "cloudUrl" };

	private static boolean sInit;

	/**
	 * @param config "key=value" pairs separated by commas
	 * @return HCI_ERR_NONE, HCI_ERR_SYS_ALREADY_INIT, or HCI_ERR_CONFIG_INVALID when a key is missing or empty
	 */
	public static synchronized int hciInit(String config) {
		if (sInit) {
			return HCI_ERR_SYS_ALREADY_INIT;
		}
		for (String key : REQUIRED_KEYS) {
			if (!("," + config + ",").matches(".*," + key + "=[^,]+,.*")) {
				return HCI_ERR_CONFIG_INVALID;
			}
		}
		sInit = true;
		return HCI_ERR_NONE;
	}

	public static synchronized void hciRelease() {
		sInit = false;
	}
}
