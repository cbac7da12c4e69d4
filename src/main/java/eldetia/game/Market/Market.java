/*
 * Bridges calls from the game's script layer to native services. callFunc parses a JSON array of
 * arguments and dispatches by name to the LP_ handlers, which forward to the SDK singleton or to
 * GameCore. Login picks auto or manual mode from an "auto" key, and platform messages pick a
 * GameCore action from a "method" field. Parse failures are logged and sent to Sentry; login also
 * answers the script layer with a code of -1. Many lifecycle and interface hooks have empty
 * bodies.
 */
package eldetia.game.Market;

import android.content.Context;
import android.content.Intent;

import com.jallabex.sdk.Sdk;

import engine.GameCore;

import game.UtilLog;

import io.sentry.Sentry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Market {
	//管理(页面)
	/*1*/public static void LP_Init(Context context){
	}/*2*/public static void LP_OnDestroy(){
	}/*3*/public static void LP_onPause(String def){
	}/*4*/public static void LP_onCreate(Context context){
	}/*5*/public static void LP_onResume(Context context){
	}/*6*/public static void LP_onStop(Context context){
	}/*7*/public static void LP_onRestart(Context context){
	}
	
	//(接口)登录相关
	/*1*/public static void LP_Login(String json){
		try
		{
			JSONObject p_json =  new JSONObject(json);
			// Only the key's presence counts, not its value, so {"auto":false} still takes the
			// auto-login branch.
			if(p_json.has("auto"))
			{
				UtilLog.d("laya","==============sdk auto login ");
				GameCore.getInstance().gameLogin(true);
			}
			else
			{
				GameCore.getInstance().gameLogin(false);
			}
		}
		catch(JSONException e)
		{
			UtilLog.e("laya","LP_Login error2 "+e.toString());
			e.printStackTrace();
			// Failure is sent back to the script side, addressed by this class's qualified name
			// and "LP_Login", as {"code":-1}.
			JSONObject p_jsonObj = new JSONObject();
			Sentry.captureException(e);
			try{
				p_jsonObj.put("code", -1);
				GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_Login", p_jsonObj.toString());
			} catch(JSONException ex) {
				UtilLog.e("laya","LP_Login error3 "+ex.toString());
				ex.printStackTrace();
				Sentry.captureException(ex);
			}
		}
	}/*2*/public static void LP_Logout(String json){
		//游戏中登出接口
		Sdk.getInstance().logout(json);
	}/*3*/public static void LP_SwitchUser(String json){
	}/*4*/public static void LP_RefreshToken(String json){
	}/*5*/public static void LP_authorize(String json){
	}/*6*/public static void LP_getUserInfo(String params){
	}/*7*/public static void LP_getAvailableLoginType(String params){
	}
	
	//(接口)充值相关
	/*1*/public static void LP_CZ(String json)
	{
		// The payment JSON is handed to the SDK as raw text, without being parsed or checked here.
		Sdk.getInstance().pay(json);
	}/*2*/public static void LP_setCZInfo(String json)
	{
	}/*3*/public static void LP_buyProps(String json)
	{
		// Despite the handler's name, this forwards the text to the SDK's report call, not to a
		// purchase call.
		Sdk.getInstance().report(json);
	}
	
	//(接口)初始化相关
	/*1*/public static String LP_getMarketValue(String param){
		return null;
	};/*2*/public static void LP_setMarketValue(String param2,String param1){
	}

	//(接口)游戏相关
	 public static void LP_EnterPlatform(String param){

	}    public static void LP_LeavePlatform(String param){

	}    public static Boolean LP_onExit(String param){
		return null;
	}
	
	//(接口)游戏事件
	/*1*/public static void LP_onGameEvent(String json){
	}		
	
	//(接口)账号绑定
	/*1*/public static void LP_enterAccountMgr(String params){
	}
	
	//(接口)论坛相关
	/*1*/public static void LP_enterBBS(String param){
		// The argument is ignored, and callFunc passes an empty string anyway.
		Sdk.getInstance().realNameRegister();
	}
	
	//(接口)玩家反馈
	/*1*/public static void LP_enterFeedback(String params){
	}
	
	//（接口）营销相关
	/*1*/public static void LP_enterShareAndFeed(String params){
	}/*2*/public static void LP_enterInvite(String params){
	}
	
	//(接口)平台相关
	/*1*/public static void LP_sendMessageToPlatform(String params)
	{
		UtilLog.d("laya","==============sdk LP_sendMessageToPlatform "+params);
		try
		{
			JSONObject p_json =  new JSONObject(params);
			// A missing "method" makes getString throw, which ends in the catch below. An
			// unrecognised method falls to default and does nothing.
			String s_event = p_json.getString("method");
			switch(s_event){

				case "debug":
					GameCore.getInstance().setDebug(true);
					break;
				case "clip":
					// "clip" also needs a "str" field. Without it, getString throws before setClip
					// runs.
					String s_str = p_json.getString("str");
					GameCore.getInstance().setClip(s_str);
					break;
				case "closeApp":
					GameCore.getInstance().exitGame();
					break;
				case "restartApp":
					GameCore.getInstance().restartApp();
					break;
				case "goToGooglePlay":
					GameCore.getInstance().goToGooglePlay();
					break;
				default:
					break;
			}
		}
		catch(JSONException e)
		{
			UtilLog.e("laya","LP_sendMessageToPlatform error1 "+e.toString());
			Sentry.captureException(e);
			e.printStackTrace();
		}
	}/*2*/public static int LP_canSendToDesktop(String param){
		return 0;
	}/*3*/public static void LP_sendToDesktop(String param){
	}/*4*/public static void LP_openTopicCircle(String param){
	}
	
	//(接口)交互相关
	/*1*/public static	void LP_getGameFriends(String param){
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data){
	}
	public static void onNewIntent(Intent intent){
	}
	
	//具体的call方法实现
	public static void callFunc(String funcName, String params) {
		try
		{
			JSONArray p_params = new JSONArray(params);
			// The length checks below guard getString(0). For "[]", each handler that needs an
			// argument is skipped silently.
			int paramLen = p_params.length();
			// params must be a JSON array whose first element is the argument string; unknown
			// names are ignored.
			switch (funcName) {
				case "LP_Login":
					if(paramLen >= 1){
						LP_Login(p_params.getString(0));
					}
					break;
				case "LP_Logout":
					if(paramLen >= 1){
						LP_Logout(p_params.getString(0));
					}
					break;
				case "LP_enterBBS":
					// This case reads no array element, so it runs even when the array is empty.
					LP_enterBBS("");
					break;
				case "LP_CZ":
					if(paramLen >= 1){
						LP_CZ(p_params.getString(0));
					}
					break;
				case "LP_buyProps":
					if(paramLen >= 1){
						LP_buyProps(p_params.getString(0));
					}
					break;
				case "LP_sendMessageToPlatform":
					if(paramLen >= 1){
						LP_sendMessageToPlatform(p_params.getString(0));
					}
					break;
				default:
				break;
			}
		}
		catch(JSONException e)
		{
			// This catches only params text that is not a JSON array, or a failed getString.
			// LP_Login and LP_sendMessageToPlatform catch their own parse errors, so those never
			// reach here.
			UtilLog.e("laya","Market callFunc error1 "+e.getMessage());	
			e.printStackTrace();
			Sentry.captureException(e);
		}
	}
	
}
