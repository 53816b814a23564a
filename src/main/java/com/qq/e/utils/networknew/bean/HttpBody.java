/*
 * Mutable holder for one HTTP request's settings: URL, method, raw parameter string, key-value
 * parameter and header lists, POST content type and both timeouts. A new instance starts with GET,
 * "application/json" and 10000 for each timeout, while url, paramStr and both lists stay null
 * until set.
 */
package com.qq.e.utils.networknew.bean;

import java.util.List;

/**
 * 请求参数实体
 */
public class HttpBody {
    private String url;
    /**请求方式 GET/POST**/
    private String requestType = "GET";
    /**自定义参数字符串**/
    private String paramStr;
    /**
     * Both lists stay null unless a setter is called, so any code that reads them must allow for
     * null.
     */
    private List<KeyValueBean> keyValueParamToString;
    private List<KeyValueBean> keyValueHeaderToString;
    /**post参数类型**/
    private String contentType = "application/json";
    /**
     * The setters store timeouts exactly as given and do no range check, so zero or negative
     * values pass through unchanged.
     */
    private int readTimeOut = 10000;
    private int connTimeOut = 10000;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRequestType() {
        return requestType;
    }

    /**
     * Any string is stored here; nothing in this class limits the method to GET or POST.
     */
    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getParamStr() {
        return paramStr;
    }

    public void setParamStr(String paramStr) {
        this.paramStr = paramStr;
    }

    public List<KeyValueBean> getKeyValueParamToString() {
        return keyValueParamToString;
    }

    public void setKeyValueParamToString(List<KeyValueBean> keyValueParamToString) {
        this.keyValueParamToString = keyValueParamToString;
    }

    public List<KeyValueBean> getKeyValueHeaderToString() {
        return keyValueHeaderToString;
    }

    public void setKeyValueHeaderToString(List<KeyValueBean> keyValueHeaderToString) {
        this.keyValueHeaderToString = keyValueHeaderToString;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }

    public void setReadTimeOut(int readTimeOut) {
        this.readTimeOut = readTimeOut;
    }

    public int getConnTimeOut() {
        return connTimeOut;
    }

    public void setConnTimeOut(int connTimeOut) {
        this.connTimeOut = connTimeOut;
    }
}
