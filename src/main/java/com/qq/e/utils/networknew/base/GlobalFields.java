package com.qq.e.utils.networknew.base;

/**
 * 数据接口返回码
 */
public class GlobalFields {
    /**成功**/
    public static final int WHAT_REQ_SUCCESS = 1001;
    /**请求失败**/
    public static final int WHAT_REQ_FAILED = 1002;
    /**服务端地址有问题**/
    public static final int WHAT_MALFORMED_URL_EXCEPTION = 1003;
    /**流操作异常**/
    public static final int WHAT_IO_EXCEPTION = 1004;
    /**post请求参数为空**/
    public static final int WHAT_POST_NO_PARAMS_EXCEPTION = 1005;
    /**不支持的键值对转换**/
    public static final int WHAT_POST_CANNOT_PARAMS_EXCEPTION = 1006;
    /**JSON转换异常**/
    public static final int WHAT_JSON_EXCEPTION = 1007;
    /**
     * 不支持的键值对转换请求
     */
    public static final int WHAT_CANNOT_CONTENT_TYPE_EXCEPTION = 1008;

}
