package com.qq.e.utils.networknew.bean;

/**
 * 网络请求回调
 */
public abstract class Callback<T> {
    /**请求成功**/
    public abstract void onSucceed(T body);
    /**请求失败**/
    public abstract void onFailed(Throwable t);
}
