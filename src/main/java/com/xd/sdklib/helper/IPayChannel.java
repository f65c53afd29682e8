/*
 * A pay channel that names itself and starts a payment from untyped data.
 */
package com.xd.sdklib.helper;

interface IPayChannel {
	public String getChannelName();

	public void pay(Object data);
}
