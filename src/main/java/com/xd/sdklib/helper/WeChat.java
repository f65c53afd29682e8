/*
 * Payment channel that tags the order JSON with paymentType "pingpp" and subPayment "wx", then
 * passes it to the platform's PayForAlipay call; data must be a JSONObject.
 */
package com.xd.sdklib.helper;

import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

class WeChat implements IPayChannel{
	@Override
	public String getChannelName()
	{
		return "微信支付";
		
	}
	@Override
	public void pay(Object data)
	{
		try {   
			((JSONObject) data).put("paymentType","pingpp");  
			((JSONObject) data).put("subPayment","wx");
				} catch (JSONException e) {  
			e.printStackTrace();  
		}
		XDPlatform.getInstance().PayForAlipay((JSONObject) data);
	}
}
