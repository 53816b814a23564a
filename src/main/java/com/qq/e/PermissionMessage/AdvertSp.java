/*
 * Persists one flag, whether the user accepted the agreement, in the "AdvertSp" preferences of the
 * app context; it reads false until it is first set.
 */
package com.qq.e.PermissionMessage;

import android.content.SharedPreferences;

import com.ralnevex.rar.App;

/**
 * 保存用户是否同意协议
 */
public class AdvertSp {
    private static final String KEY_AGREE = "agreement_isAgree";

    private static SharedPreferences getSp() {
        return App.ctx().getSharedPreferences("AdvertSp", 0);
    }

    public static boolean getAgreement_isAgree() {
        return getSp().getBoolean(KEY_AGREE, false);
    }

    public static void setAgreement_isAgree(boolean isAgree) {
        // apply() updates the in-memory value at once and writes to disk later.
        getSp().edit().putBoolean(KEY_AGREE, isAgree).apply();
    }
}
