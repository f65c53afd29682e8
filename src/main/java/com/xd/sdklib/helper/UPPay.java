/*
 * Payment channel that tags the order JSON with paymentType "pingpp" and subPayment "upacp", then
 * passes it to the platform's PayForAlipay call; data must be a JSONObject.
 */
package com.xd.sdklib.helper;

import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

class UPPay implements IPayChannel{
	@Override
	public String getChannelName()
	{
		return "银联支付";
		
	}
	@Override
	public void pay(Object data)
	{
		try {   
			((JSONObject) data).put("paymentType","pingpp");  
			((JSONObject) data).put("subPayment","upacp");
				} catch (JSONException e) {  
			e.printStackTrace();  
		}
		XDPlatform.getInstance().PayForAlipay((JSONObject) data);
	}
}
