/*
 * Declares the screen-opening methods for login, bind, register, web logins, server list and user
 * centre.
 */
package com.xd.sdklib.helper;

public interface XDViewIF {
	public void showLogin();

	public void showBind();

	public void showRegister(Boolean isFromBindView);

	public void showQQLogin(Boolean isFromBindView);

	public void showVCLogin(Boolean isFromBindView);	

	public void showServerList();
	
	public void showUserCenter();
}
