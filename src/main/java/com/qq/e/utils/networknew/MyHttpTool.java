/*
 * A fluent builder that collects URL, method, parameters, headers, content type and timeouts in
 * one HttpBody, with each setter returning this so calls can chain. enqueue hands that body and a
 * callback to a new HttpRequestImp through ProvideHttpRequester. The request then dispatches by
 * method and parameter form and runs the network work on its own thread. The body is passed by
 * reference, not copied, so every setting should be made before enqueue.
 */
package com.qq.e.utils.networknew;

import com.qq.e.utils.networknew.bean.Callback;
import com.qq.e.utils.networknew.bean.HttpBody;
import com.qq.e.utils.networknew.bean.KeyValueBean;
import com.qq.e.utils.networknew.module.HttpRequestImp;
import com.qq.e.utils.networknew.module.ProvideHttpRequester;

import java.util.ArrayList;
import java.util.List;

public class MyHttpTool {

    /**
     * Holds every setting; setHttpBody swaps it out whole, dropping values from earlier calls.
     */
    private HttpBody httpBody = new HttpBody();

    /**
     * 初始化构造器
     *
     * @return MyHttpTool
     */
    public static MyHttpTool build() {
        return new MyHttpTool();
    }

    /**
     * 接口url
     */
    public MyHttpTool url(String url) {
        this.httpBody.setUrl(url);
        return this;
    }

    /**
     * 请求方式为get
     */
    public MyHttpTool get() {
        this.httpBody.setRequestType("GET");
        return this;
    }

    /**
     * 请求方式为post
     */
    public MyHttpTool post() {
        this.httpBody.setRequestType("POST");
        return this;
    }

    /**
     * 请求接口并回调 Callback 匿名方式
     */
    public void enqueue(Callback callback) {
        // Each call builds a fresh request object, so one builder can enqueue several independent
        // requests. Results arrive later through the callback on the Handler of the thread that
        // called enqueue.
        HttpRequestImp httpRequestImp = new HttpRequestImp(this.httpBody, callback);
        ProvideHttpRequester provideHttpRequester = new ProvideHttpRequester(httpRequestImp);
        provideHttpRequester.startRequest();

    }

    /**
     * 请求接口(注意不需要回调的接口才能使用这种方式，需要回调的请使用有回调的请求接口方式)
     */
    public void enqueue() {
        // A no-op callback, so the request's Handler always has a non-null callback to invoke;
        // results and errors are discarded.
        Callback<String> callback = new Callback<String>() {
            @Override
            public void onSucceed(String b) {

            }

            @Override
            public void onFailed(Throwable e) {

            }
        };
        HttpRequestImp httpRequestImp = new HttpRequestImp(this.httpBody, callback);
        ProvideHttpRequester provideHttpRequester = new ProvideHttpRequester(httpRequestImp);
        provideHttpRequester.startRequest();

    }

    /**
     * 添加请求参数为键值对的形式,例key=value
     */
    public MyHttpTool addParamMap(String key, String param) {

        // Parameters accumulate in call order, and a repeated key is appended again rather than
        // replaced. With GET, "a"=1 then "a"=2 gives ?a=1&a=2. In a JSON POST, the later value
        // wins.
        List<KeyValueBean> key_value = httpBody.getKeyValueParamToString();
        if (key_value == null) {
            List<KeyValueBean> key_value1 = new ArrayList<>();
            key_value1.add(new KeyValueBean(key, param));
            this.httpBody.setKeyValueParamToString(key_value1);
        } else {
            key_value.add(new KeyValueBean(key, param));
            this.httpBody.setKeyValueParamToString(key_value);
        }
        return this;
    }

    /**
     * 设置请求接口不规则的参数字符串
     *
     * @param str str
     * @return MyHttpTool
     */
    public MyHttpTool addParamStr(String str) {
        // Strings are joined with no separator: "?a=1" then "&b=2" gives "?a=1&b=2", so callers
        // supply their own delimiters. For GET the result is appended to the URL verbatim in place
        // of any key-value parameters; for POST it becomes the body, and key-value parameters are
        // ignored.
        String str_params = httpBody.getParamStr();
        if (str_params == null)
            httpBody.setParamStr(str);
        else {
            str_params += str;
            httpBody.setParamStr(str_params);
        }
        return this;
    }

    /**
     * 添加请求头信息参数为键值对的形式,例key=value
     */
    public MyHttpTool addHeaderParamMap(String key, String param) {
        // Headers are applied in order with setRequestProperty, so a later value for the same key
        // replaces an earlier one.
        List<KeyValueBean> key_value = httpBody.getKeyValueHeaderToString();
        if (key_value == null) {
            List<KeyValueBean> key_value1 = new ArrayList<>();
            key_value1.add(new KeyValueBean(key, param));
            this.httpBody.setKeyValueHeaderToString(key_value1);
        } else {
            key_value.add(new KeyValueBean(key, param));
            this.httpBody.setKeyValueHeaderToString(key_value);
        }
        return this;
    }

    /**
     * ContentType为post请求时，服务端需要的参数类型
     */
    public MyHttpTool setContentType(String contentType) {
        // Sent as the Content-Type header on POST. With addParamMap, only application/json and
        // application/x-www-form-urlencoded are accepted; any other type needs addParamStr.
        this.httpBody.setContentType(contentType);
        return this;
    }

    /**
     * 设置读取超时
     */
    public MyHttpTool setReadTimeOut(int timeOut) {
        // Milliseconds, passed straight to HttpURLConnection.setReadTimeout, where 0 means wait
        // indefinitely.
        this.httpBody.setReadTimeOut(timeOut);
        return this;
    }

    /**
     * 设置连接超时
     */
    public MyHttpTool setConnTimeOut(int timeOut) {
        // Milliseconds, passed to HttpURLConnection.setConnectTimeout, where 0 means no limit.
        this.httpBody.setConnTimeOut(timeOut);
        return this;
    }

    /**
     * 替换请求参数实体
     */
    public MyHttpTool setHttpBody(HttpBody httpBody) {
        this.httpBody = httpBody;
        return this;
    }

}
