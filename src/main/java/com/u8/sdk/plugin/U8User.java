/*
 * Lazily created singleton that reports role data twice. First the UserExtraData object goes
 * unchanged to the channel service, then a JSON copy of nine of its fields goes to the analytics
 * wrapper under the data's type.
 */
package com.u8.sdk.plugin;

import com.u8.sdk.UserExtraData;
import com.u8.sdk.channel.ChannelService;
import com.u8.sdk.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account side of the channel. Role reports go to the channel service and, as JSON with
 * their data type, to the statistics.
 */
public class U8User {

    private static U8User instance;

    public static U8User getInstance() {
        if (instance == null) {
            instance = new U8User();
        }
        return instance;
    }

    public void submitExtraData(UserExtraData data) {
        ChannelService.getInstance().submitExtraData(data);
        JSONObject json = new JSONObject();
        // A JSONException stops filling at that field; the fields already put are still sent,
        // because the analytics call sits after the try.
        try {
            json.put("roleID", data.getRoleID());
            json.put("roleName", data.getRoleName());
            json.put("roleLevel", data.getRoleLevel());
            json.put("serverID", data.getServerID());
            json.put("serverName", data.getServerName());
            json.put("moneyNum", data.getMoneyNum());
            json.put("roleCreateTime", data.getRoleCreateTime());
            json.put("roleLevelUpTime", data.getRoleLevelUpTime());
            json.put("vip", data.getVip());
        } catch (JSONException e) {
            Log.e("U8SDK", "submitExtraData " + e.getMessage());
        }
        // Reaches the statistics plugin only if U8Analytics.init has already run.
        U8Analytics.getInstance().submitExtraData(data.getDataType(), json);
    }
}
