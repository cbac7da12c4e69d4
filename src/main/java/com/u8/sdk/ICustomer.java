/*
 * Declares a plugin that opens a customer view from an Activity, optionally with role info.
 */
package com.u8.sdk;

import android.app.Activity;

public interface ICustomer extends IPlugin {

	public static final int PLUGIN_TYPE = 8;
	
	public void showCustomerView(Activity context);
	public void showCustomerView(Activity context, UserExtraData curRoleInfo);

}
