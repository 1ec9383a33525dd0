/*
 * Holds shared constants: a timestamp pattern and Bluetooth LE UUIDs built on the standard
 * Bluetooth base UUID, xxxxxxxx-0000-1000-8000-00805f9b34fb, where only the leading part differs.
 */
package com.galsazo.util;

import java.text.SimpleDateFormat;
import java.util.UUID;

public class BleUuids {
	/**
	 * The pattern gives 14 digits with no separators: a four-digit year, then two digits each for
	 * month, day, 24-hour hour, minute and second.
	 */
	public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	public static final UUID serviceAaUuid = UUID.fromString("000000aa-0000-1000-8000-00805f9b34fb");
	public static final UUID serviceFeUuid = UUID.fromString("000000fe-0000-1000-8000-00805f9b34fb");
	public static final UUID serviceFfUuid = UUID.fromString("000000ff-0000-1000-8000-00805f9b34fb");
	public static final UUID serviceAbUuid = UUID.fromString("000000ab-0000-1000-8000-00805f9b34fb");
	/**
	 * From here on, the varying part fills all four leading hex digits instead of only the last
	 * two.
	 */
	public static final UUID serviceFf00Uuid = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
	public static final UUID serviceFfb0Uuid = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
	public static final UUID serviceFfb2Uuid = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
	public static final UUID serviceFf01Uuid = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
	// the client characteristic configuration descriptor, which turns notifications on
	public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
}
