package com.u8.sdk.permission;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.u8.sdk.U8SDK;
import com.u8.sdk.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The privacy prompt at init. The protocol URL is the U8_PROTOCOL_URL setting; the registered
 * protocol listener hears the user's answer before the caller of init does.
 */
public class U8AutoPermission {

    private static U8AutoPermission instance;

    private IProtocolListener mIProtocolListener;

    public static U8AutoPermission getInstance() {
        if (instance == null) {
            instance = new U8AutoPermission();
        }
        return instance;
    }

    public void setmIProtocolListener(IProtocolListener listener) {
        this.mIProtocolListener = listener;
    }

    public String getProtocolUrl() {
        return U8SDK.getInstance().getSDKParams().getString("U8_PROTOCOL_URL");
    }

    public void init(Activity activity, final IProtocolListener listener) {
        U8PermissionDialog.showDialog(activity, requestedPermissions(activity), new IProtocolListener() {
            @Override
            public void onAgreed(Activity context) {
                if (mIProtocolListener != null) {
                    mIProtocolListener.onAgreed(context);
                }
                listener.onAgreed(context);
            }

            @Override
            public void onDissagreed(Activity context) {
                if (mIProtocolListener != null) {
                    mIProtocolListener.onDissagreed(context);
                }
                listener.onDissagreed(context);
            }
        });
    }

    private static List<U8PermissionInfo> requestedPermissions(Activity activity) {
        List<U8PermissionInfo> list = new ArrayList<>();
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    list.add(new U8PermissionInfo(permission));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("U8SDK", "permissions " + e.getMessage());
        }
        return list;
    }
}
