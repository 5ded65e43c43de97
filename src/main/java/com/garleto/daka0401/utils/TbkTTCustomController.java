/*
 * Supplies device details to the ad SDK through its custom controller hooks: phone-state use is
 * always allowed, the IMEI comes from NetUtils, and the OAID hook returns the Android ID, or null
 * when it is empty.
 */
package com.garleto.daka0401.utils;

import android.provider.Settings;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.TTCustomController;
import com.garleto.daka0401.MyApp;

public class TbkTTCustomController extends TTCustomController
{

    @Override
    public boolean isCanUsePhoneState()
    {
        return true;
    }

    @Override
    public String getDevImei()
    {
        return NetUtils.imei();
    }

    @Override
    public String getDevOaid()
    {

        String androidId = Settings.System.getString(MyApp.context().getContentResolver(), Settings.Secure.ANDROID_ID);

        if (!TextUtils.isEmpty(androidId))
        {
            return androidId;
        }
        return null;
    }
}
