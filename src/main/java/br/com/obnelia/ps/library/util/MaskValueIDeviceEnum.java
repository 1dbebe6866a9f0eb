/*
 * Each constant pairs one device value with a fixed fallback. getMask passes through a value that
 * StringUtils.isNotBlank accepts and returns the fallback otherwise, so the result is never null.
 */
package br.com.obnelia.ps.library.util;

/**
 * The parts of the device id, each with the fixed mask that stands in for a value the device
 * does not give.
 */
public enum MaskValueIDeviceEnum {
	ESN_IMEI("000000000000000"),
	HARDWARE("unknown-hardware"),
	MODEL("unknown-model"),
	WIFI_MAC_ADDRESS("00:00:00:00:00:00");

	private final String mask;

	MaskValueIDeviceEnum(String mask) {
		this.mask = mask;
	}

	/**
	 * @return the value, or this kind's mask when the value is blank; never null
	 */
	public String getMask(String value) {
		return StringUtils.isNotBlank(value) ? value : mask;
	}
}
