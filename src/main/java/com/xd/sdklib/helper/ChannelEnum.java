package com.xd.sdklib.helper;

/**
 * Pay channels; XDPayActivity carries one as its ordinal.
 */
enum ChannelEnum {
	/**
	 * Reordering changes which channel a carried ordinal means, so new channels go last.
	 */
	WX,
	UPPAY,
	ALIPAY
}
