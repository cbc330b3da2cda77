package com.jalvanor.service;

/**
 * Values shared between screens while the app runs. Connection sets STATUS_ONLINE_NET on every
 * reply; the shipment readers set STATUS_RECVSTATUS and the shop location.
 */
public class Data {
	public static boolean STATUS_ONLINE_NET = false;
	public static String STATUS_RECVSTATUS = "";
	public static String SAVE_SHOP_LOCATION_LAT = "";
	public static String SAVE_SH0P_LOCATION_LONG = "";
	public static String SAVE_LOCATION_LAT = "";
	public static String SAVE_LOCATION_LONG = "";
	/** Milliseconds between two picture checks of ServiceUploadPicture. */
	public static int COMMAND_INTERVAL_IMAGE = 5 * 60 * 1000;
	public static String msg_language = "";
}
