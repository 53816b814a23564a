/*
 * The base of an HTTP request: it checks the URL and routes to one of three transport methods,
 * chosen by request type and by how parameters were supplied. Subclasses do the network I/O and
 * report each outcome as a GlobalFields code sent to mHandler. mHandler turns codes into Callback
 * calls on the thread that created the request. Both mHttpBody and callback must be assigned, as
 * the subclass constructor does, before request() runs.
 */
package com.qq.e.utils.networknew.module;

import android.os.Handler;
import android.os.Message;

import com.qq.e.utils.networknew.base.GlobalFields;
import com.qq.e.utils.networknew.bean.Callback;
import com.qq.e.utils.networknew.bean.HttpBody;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

public abstract class HttpRequest {

    HttpBody mHttpBody;
    Callback callback;

    /**
     * 按请求方式和参数类型分发请求
     */
    public void request() {
        // A null or empty URL fails at once through the handler, without starting any thread.
        if (mHttpBody.getUrl() == null || mHttpBody.getUrl().isEmpty()) {
            mHandler.sendEmptyMessage(GlobalFields.WHAT_MALFORMED_URL_EXCEPTION);
        } else {
            // Matching is exact and case-sensitive: only "GET" and "POST" are handled. Any other
            // value, such as "PUT", hits the default branch, and no callback ever fires.
            switch (mHttpBody.getRequestType()) {
                case "GET":
                    get();
                    break;
                case "POST":
                    //参数传递有两种方式，一种是直接post_str(字符串)，
                    // 另外一种是post_default_json_Map(map键值对，转化为JSON字符串形式)
                    //此处通过判断mHttpBody.getParamStr()与mHttpBody.getKeyValueParamToString()

                    //判断是否使用默认的参数规则
                    if (mHttpBody.getParamStr() == null && mHttpBody.getKeyValueParamToString() != null && mHttpBody.getKeyValueParamToString().size() > 0) {
                        // The key-value POST path needs a null paramStr, a non-empty parameter
                        // list and one of the two content types that post_default_json_Map can
                        // encode.
                        switch (mHttpBody.getContentType()) {
                            case "application/json":
                            case "application/x-www-form-urlencoded":
                                post_default_json_Map();
                                break;
                            default:
                                /*不在默认参数字符串规则里面,默认参数都不可用*/
                                mHandler.sendEmptyMessage(GlobalFields.WHAT_CANNOT_CONTENT_TYPE_EXCEPTION);
                                break;
                        }
                    } else if (mHttpBody.getParamStr() == null && mHttpBody.getKeyValueParamToString() == null) {
                        // Neither a string nor a parameter list was given, so the request fails
                        // with an empty-parameters error instead of sending an empty body.
                        mHandler.sendEmptyMessage(GlobalFields.WHAT_POST_NO_PARAMS_EXCEPTION);
                    } else {
                        // Reached whenever paramStr is set, and the key-value list is then
                        // ignored.
                        post_str();
                    }


                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 进行get请求
     */
    public abstract void get();

    /**
     * 进行字符串参数传递的post请求
     */
    public abstract void post_str();

    /**
     * 进行json_Map自动转换的post请求,需要和ContentType配套使用
     */
    public abstract void post_default_json_Map();

    /**
     * Handler() binds to the Looper of the thread that constructs the request, normally the
     * enqueue caller. That thread must have a Looper, and every callback runs on it. Worker
     * threads only post codes; success messages carry the response text in obj.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GlobalFields.WHAT_REQ_SUCCESS:
                    // Every success message in HttpRequestImp sets obj to the decoded response
                    // String.
                    String ss = (String) msg.obj;
                    callback.onSucceed(ss);
                    break;
                case GlobalFields.WHAT_MALFORMED_URL_EXCEPTION:
                    callback.onFailed(new MalformedURLException("url错误异常"));
                    break;
                case GlobalFields.WHAT_IO_EXCEPTION:
                    callback.onFailed(new IOException("IOException"));
                    break;
                case GlobalFields.WHAT_POST_NO_PARAMS_EXCEPTION:
                    callback.onFailed(new NullPointerException("POST请求参数为空"));
                    break;
                case GlobalFields.WHAT_POST_CANNOT_PARAMS_EXCEPTION:
                    callback.onFailed(new Exception("不支持的键值对转换"));
                    break;
                case GlobalFields.WHAT_REQ_FAILED:
                    // Sent by the POST paths for any status other than 200; the status code itself
                    // is not passed on.
                    callback.onFailed(new Exception("ServerException"));
                    break;
                case GlobalFields.WHAT_JSON_EXCEPTION:
                    callback.onFailed(new JSONException("key_value有null值"));
                    break;
                case GlobalFields.WHAT_CANNOT_CONTENT_TYPE_EXCEPTION:
                    callback.onFailed(new JSONException("addParamMap()不支持此Content-Type类型，请换用addParamStr()"));
                default:
                    break;
            }
        }
    };
}
