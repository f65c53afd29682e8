/*
 * Payment channel that tags the order JSON with paymentType "alipay" and passes it to the
 * platform's PayForAlipay call; data must be a JSONObject.
 */
package com.xd.sdklib.helper;

import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

class Alipay implements IPayChannel{
	@Override
	public String getChannelName()
	{
		return "支付宝";
		
	}
	@Override
	public void pay(Object data)
	{
		try {   
			((JSONObject) data).put("paymentType","alipay");  
				} catch (JSONException e) {  
			e.printStackTrace();  
		}
		XDPlatform.getInstance().PayForAlipay((JSONObject) data);
	}
}
