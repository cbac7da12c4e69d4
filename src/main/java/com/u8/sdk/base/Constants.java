/*
 * Integer codes for plugin types, from 0 for automatic to 8 for other plugins; each value is
 * distinct, so one code names one category.
 */
package com.u8.sdk.base;

public class Constants {

	//下面是插件类型
	public static final int PLUGIN_TYPE_AUTO = 0; // 自动
	public static final int PLUGIN_TYPE_USER = 1; // 用户登录插件类型
    public static final int PLUGIN_TYPE_PAY = 2; // 支付插件类型
    public static final int PLUGIN_TYPE_PUSH = 3; // 推送插件类型
    public static final int PLUGIN_TYPE_SHARE = 4; // 分享插件类型
    public static final int PLUGIN_TYPE_ANALYTICS = 5; // 数据统计插件类型
    public static final int PLUGIN_TYPE_DOWNLOAD = 6; // 下载插件类型
    public static final int PLUGIN_TYPE_AD = 7; // 广告插件
	public static final int PLUGIN_TYPE_CUSTOMRE = 8; // 其他插件


}
