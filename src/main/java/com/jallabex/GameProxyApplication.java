/*
 * Sets up crash reporting and analytics when the host application starts, then counts started
 * activities to signal foreground and background changes to one registered callback. onProxyCreate
 * works in order: Sentry init with a before-send filter, manifest meta-data lookup, analytics
 * instance and super properties, Sentry user tags built from analytics IDs, auto-tracking,
 * lifecycle callbacks, and only then publishing the instance. The accessors expose state set up
 * there, so they should be used after onProxyCreate.
 */
package com.jallabex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.u8.sdk.IApplicationListener;
import com.u8.sdk.U8SDK;

import game.UtilLog;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;
import io.sentry.protocol.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户自定义的Application，实现IApplicationListener接口
 */
public class GameProxyApplication implements IApplicationListener {

	/**
	 * Assigned only at the very end of onProxyCreate, so getInstance returns null before that
	 * method completes.
	 */
	private static GameProxyApplication instance;
	private ThinkingAnalyticsSDK m_ta = null;

	/**
	 * Number of activities started but not yet stopped; only the lifecycle callbacks change it.
	 */
	private int mActivityCount = 0;
	private ActivityLifeCallBack m_cb = null;
	/**
	 * Stays "normal" when the manifest has no XSDK_CHANNEL_ID or the meta-data lookup fails.
	 */
	private String subChannelId = "normal";
	/**
	 * Key of the last event passed to Sentry, compared in beforeSend to drop an immediate repeat.
	 */
	private String lastError = "";

	public static GameProxyApplication getInstance() {
		return instance;
	}

	@Override
	public void onProxyCreate() {

		Application app = U8SDK.getInstance().getApplication();

		SentryAndroid.init( app, options -> {
			options.setAnrEnabled(true);
			options.setSendDefaultPii(true);
			// Leaves room above the 110 logcat lines that beforeSend adds to each event.
			options.setMaxBreadcrumbs(120);
			// Drop repeats of the last reported error and attach recent logcat lines as breadcrumbs
			options.setBeforeSend((event, hint) -> {
				String msg = event.getThrowable().getMessage();
				String topClass = "";
				String topMethod = "";
				String topFile = "";
				String bottomClass = "";
				String bottomMethod = "";
				String bottomFile = "";
				int topLine = 0;
				int bottomLine = 0;
				StackTraceElement[] trace = event.getThrowable().getStackTrace();
				// With an empty trace the strings stay empty and the lines stay 0, so such events
				// share a key whenever their messages match.
				if (trace.length > 0) {
					StackTraceElement top = trace[0];
					topLine = top.getLineNumber();
					topClass = top.getClassName();
					topMethod = top.getMethodName();
					topFile = top.getFileName();
					StackTraceElement bottom = trace[trace.length - 1];
					bottomLine = bottom.getLineNumber();
					bottomClass = bottom.getClassName();
					bottomMethod = bottom.getMethodName();
					bottomFile = bottom.getFileName();
				}
				// Message plus file, class, method and line of the innermost and outermost frames;
				// e.g. message "x", top A.java/A/run/10, bottom Z.java/Z/main/1 gives
				// "x-A.javaArun10-Z.javaZmain1".
				String currError = String.format("%s-%s%s%s%d-%s%s%s%d", msg, topFile, topClass, topMethod, topLine, bottomFile, bottomClass, bottomMethod, bottomLine);
				// Only back-to-back duplicates are dropped: for the sequence A, B, A all three are
				// sent, because B replaces the stored key; returning null tells Sentry to discard
				// the event.
				if (lastError.equals(currError)) {
					return null;
				}
				// Stored before reading logcat, so the key is recorded even if that read fails.
				lastError = currError;
				try {

					// Reads the last 110 log lines of this process only, at Info level and above;
					// each line becomes one breadcrumb.
					Process process = Runtime.getRuntime().exec("logcat -t 110 --pid " + android.os.Process.myPid() + " *:I");
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024)) {
						String line;
						while ((line = reader.readLine()) != null) {
							event.addBreadcrumb(line);
						}
					} finally {
						// In finally so the logcat process is ended even when reading throws.
						process.destroy();
					}
				} catch (IOException ex) {
					// The event is still returned and sent, just without log breadcrumbs.
					ex.printStackTrace();
					UtilLog.e("laya", "sentry report e." + ex.getMessage());
				}
				return event;
			});
		});

		// These empty defaults reach TDConfig if the package lookup throws.
		String appKey = "";
		String serverUrl = "";
		try {
			ApplicationInfo info;
			info = app.getPackageManager().getApplicationInfo(app.getPackageName(),
					PackageManager.GET_META_DATA);
			appKey = info.metaData.getString("thinkingdata.key");
			serverUrl = info.metaData.getString("thinkingdata.url");
			// Read with get rather than getString so a numeric manifest value is also accepted,
			// then turned into text.
			Object subChannel = info.metaData.get("XSDK_CHANNEL_ID");
			if (subChannel != null) {
				subChannelId = subChannel.toString();
			}
			info.metaData.getString("game.engine");
		} catch (PackageManager.NameNotFoundException e) {
			UtilLog.e("laya", "onProxyCreate error1 " + e.toString());
			e.printStackTrace();
			Sentry.captureException(e);
		}

		TDConfig config = TDConfig.getInstance(app, appKey, serverUrl);
		ThinkingAnalyticsSDK.calibrateTimeWithNtp("ntp.aliyun.com");
		m_ta = ThinkingAnalyticsSDK.sharedInstance(config);

		try {
			JSONObject properties = new JSONObject();
			properties.put("subChannelId", subChannelId);
			// Super properties go onto every later event from this instance, so each one carries
			// subChannelId.
			m_ta.setSuperProperties(properties);
		} catch (JSONException e) {
			e.printStackTrace();
			UtilLog.e("laya", "onProxyCreate e." + e.getMessage());
			Sentry.captureException(e);
		}

		// Using the analytics distinct ID as the Sentry user ID lets crash reports and analytics
		// data be matched to the same user.
		User user = new User();
		user.setId(m_ta.getDistinctId());
		Map<String, String> tags = new HashMap<>();
		tags.put("DeviceId", m_ta.getDeviceId());
		// String concatenation turns any channel value into text.
		tags.put("channelId", "" + U8SDK.getInstance().getCurrChannel());
		tags.put("subChannelId", subChannelId);
		user.setOthers(tags);
		Sentry.setUser(user);

		// The same distinct ID is handed to U8SDK.
		U8SDK.getInstance().setSSID(m_ta.getDistinctId());
		List<ThinkingAnalyticsSDK.AutoTrackEventType> eventTypes = new ArrayList<>();
		eventTypes.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
		eventTypes.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
		eventTypes.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
		eventTypes.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_VIEW_SCREEN);
		eventTypes.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CLICK);
		eventTypes.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);
		m_ta.enableAutoTrack(eventTypes);

		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				UtilLog.d("laya", "onActivityCreated");
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				UtilLog.d("laya", "onActivityDestroyed");
			}

			@Override
			public void onActivityPaused(Activity activity) {
				UtilLog.d("laya", "onActivityPaused");
			}

			@Override
			public void onActivityResumed(Activity activity) {
				UtilLog.d("laya", "onActivityResumed");
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			UtilLog.d("laya", "onActivitySaveInstanceState");
			}

			@Override
			public void onActivityStarted(Activity activity) {
				UtilLog.d("laya", "onActivityStarted");
				// Resume fires only on the 0 to 1 step; e.g. A starts (1, resume), B starts (2), A
				// stops (1), B stops (0, pause). If no callback is set at that moment, the
				// transition is not replayed later.
				mActivityCount++;
				if (mActivityCount == 1 && m_cb != null) {
					m_cb.resume();
				}
			}

			@Override
			public void onActivityStopped(Activity activity) {
				UtilLog.d("laya", "onActivityStopped");
				mActivityCount--;
				if (mActivityCount <= 0) {
					if (m_cb != null) {
						m_cb.pause();
					}
				}

			}
		});

		// Set last, after every service is ready.
		instance = this;
    }


	@Override
	public void onProxyAttachBaseContext(Context base) {
	}

	@Override
	public void onProxyConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onProxyTerminate() {
	}

	/**
	 * Receives resume when the first activity starts and pause when the count falls to zero or
	 * below.
	 */
	public interface ActivityLifeCallBack{
		void resume();
		void pause();
	}

	public String GetSubChannelId() {
		return subChannelId;
	}

	/**
	 * Current started-activity count; it stays 0 until onProxyCreate has registered the callbacks.
	 */
	public int getActivityCount() {
		return mActivityCount;
	}

	/**
	 * Replaces any earlier callback; passing null stops the notifications.
	 */
	public void setLifeCallback(ActivityLifeCallBack cb) {
		m_cb = cb;
	}

	/**
	 * Null until onProxyCreate has run.
	 */
	public ThinkingAnalyticsSDK getTa() {
		return m_ta;
	}
}
