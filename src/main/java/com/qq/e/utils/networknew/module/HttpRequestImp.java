/*
 * Implements the three transports. Each starts a new Thread that makes a blocking
 * HttpURLConnection call, reads the whole response into memory, decodes it as UTF-8 and posts a
 * result code to the inherited mHandler. get turns key-value parameters into a query string;
 * post_str writes paramStr as the raw body; post_default_json_Map encodes the parameter list as a
 * form or a JSON body. Header and parameter lists are fetched on the calling thread; the URL,
 * method, timeouts and paramStr are read from the shared HttpBody on the worker thread.
 */
package com.qq.e.utils.networknew.module;

import android.os.Message;

import com.qq.e.utils.networknew.base.GlobalFields;
import com.qq.e.utils.networknew.bean.Callback;
import com.qq.e.utils.networknew.bean.HttpBody;
import com.qq.e.utils.networknew.bean.KeyValueBean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestImp extends HttpRequest {

    /**
     * Fills the base-class fields that request() and mHandler rely on; a null callback would fail
     * only once a result arrives.
     */
    public HttpRequestImp(HttpBody httpBody, Callback callback) {
        this.mHttpBody = httpBody;
        this.callback = callback;
    }

    /**
     * get接口请求
     */
    @Override
    public void get() {
        // Fetched before the thread starts and captured by the anonymous Runnable.
        List<KeyValueBean> bodyparams = mHttpBody.getKeyValueParamToString();
        List<KeyValueBean> headParams = mHttpBody.getKeyValueHeaderToString();

        // Android forbids network calls on the main thread, so each request gets its own new,
        // unpooled thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A custom paramStr is appended verbatim with no '?' added, so the caller must
                    // include it, for example "?id=5".
                    String urlStr = mHttpBody.getUrl();

                    /*有自定义参数字符串时直接拼接，否则拼接键值对参数*/
                    if(mHttpBody.getParamStr() != null && mHttpBody.getParamStr().length() > 0)
                        urlStr = urlStr + mHttpBody.getParamStr();
                    else if(bodyparams != null && bodyparams.size()>0){
                        // Builds ?k1=v1&k2=v2, URL-encoding keys and values as UTF-8: (q,"a b")
                        // and (n,"1") append ?q=a+b&n=1. A '?' always comes before the first pair,
                        // so the base URL must not already contain a query.
                        for (int i = 0; i < bodyparams.size(); i++) {
                            if(i == 0)
                                urlStr = urlStr + "?" + URLEncoder.encode(bodyparams.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode(bodyparams.get(i).getValue(), "UTF-8");
                            else
                                urlStr = urlStr + "&" + URLEncoder.encode(bodyparams.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode(bodyparams.get(i).getValue(), "UTF-8");
                        }
                    }


                    // A malformed URL string throws MalformedURLException here and is reported
                    // under its own code, not as a general IOException.
                    URL url = new URL(urlStr);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(mHttpBody.getRequestType());
                    if (headParams != null && headParams.size() > 0) {
                        for (int i = 0; i < headParams.size(); i++) {
                            // A key set twice ends up with its later value, because
                            // setRequestProperty replaces.
                            connection.setRequestProperty(headParams.get(i).getKey(), headParams.get(i).getValue());
                        }
                    }
                    // Both timeouts must be set before getInputStream, which is what actually
                    // connects.
                    connection.setConnectTimeout(mHttpBody.getConnTimeOut());
                    connection.setReadTimeout(mHttpBody.getReadTimeOut());

                    // There is no explicit status check here. HttpURLConnection.getInputStream
                    // throws for status 400 and above, so those responses arrive as
                    // WHAT_IO_EXCEPTION, while other codes such as 204 count as success.
                    InputStream inputStream = connection.getInputStream();
                    ByteArrayOutputStream json_bytes = new ByteArrayOutputStream();
                    int len = -1;
                    // Reads in 4 KB chunks into a growing buffer, so the whole body is held in
                    // memory.
                    byte[] bytes = new byte[1024 * 4];
                    while ((len = inputStream.read(bytes)) != -1) {
                        json_bytes.write(bytes, 0, len);
                    }
                    // Always decoded as UTF-8, whatever charset the response declares.
                    String json_result = json_bytes.toString("UTF-8");

                    inputStream.close();
                    // Message.obtain takes a message from the global pool instead of allocating a
                    // new one.
                    Message obtain = Message.obtain();
                    obtain.what = GlobalFields.WHAT_REQ_SUCCESS;
                    obtain.obj = json_result;
                    mHandler.sendMessage(obtain);
                } catch (MalformedURLException e) {
                    mHandler.sendEmptyMessage(GlobalFields.WHAT_MALFORMED_URL_EXCEPTION);
                    e.printStackTrace();
                } catch (IOException e) {
                    // This also covers connect and read timeouts (SocketTimeoutException is an
                    // IOException) and an unsupported encoding from URLEncoder.
                    mHandler.sendEmptyMessage(GlobalFields.WHAT_IO_EXCEPTION);
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * 最基本的post方式，参数为字符串
     */
    @Override
    public void post_str() {
        // Captured for the worker thread; the body itself comes from paramStr, not from the
        // parameter list.
        List<KeyValueBean> headParams = mHttpBody.getKeyValueHeaderToString();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The URL is used unchanged; parameters travel only in the body.
                    URL url = new URL(mHttpBody.getUrl());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod(mHttpBody.getRequestType());
                    String contentType = mHttpBody.getContentType();
                    // Custom headers are applied after this, so a custom header named Content-Type
                    // replaces this value.
                    conn.setRequestProperty("Content-Type", contentType);
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setConnectTimeout(mHttpBody.getConnTimeOut());
                    conn.setReadTimeout(mHttpBody.getReadTimeOut());
                    conn.setDoInput(true);
                    // Enables sending a request body; it must be set before getOutputStream.
                    conn.setDoOutput(true);
                    conn.setUseCaches(true);
                    if (headParams != null && headParams.size() > 0) {
                        for (int i = 0; i < headParams.size(); i++) {
                            KeyValueBean keyValueBean = headParams.get(i);
                            conn.setRequestProperty(keyValueBean.getKey(), keyValueBean.getValue());
                        }
                    }

                    // getOutputStream opens the connection, so every request property must already
                    // be set.
                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    String paramstr = mHttpBody.getParamStr();
                    // request() routes here whenever paramStr is non-null. An empty string sends a
                    // zero-length body, because writeBytes("") writes nothing.
                    if (!paramstr.isEmpty())
                        out.write(paramstr.getBytes("UTF-8"));
                    else
                        out.writeBytes("");
                    out.flush();
                    out.close();

                    //得到服务器的响应码
                    int responseCode = conn.getResponseCode();

                    // Only exactly 200 counts as success, so 201 or 204 are reported as
                    // WHAT_REQ_FAILED.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        // A 1 MB read buffer is allocated for each request; the response still
                        // accumulates in full in memory.
                        byte[] buf = new byte[1024 * 1024];
                        int len = -1;

                        ByteArrayOutputStream json = new ByteArrayOutputStream();
                        while ((len = is.read(buf)) != -1) {
                            json.write(buf, 0, len);
                        }

                        is.close();
                        Message obtain = Message.obtain();
                        obtain.what = GlobalFields.WHAT_REQ_SUCCESS;
                        // Decoded as UTF-8 regardless of the response charset.
                        obtain.obj = json.toString("UTF-8");
                        mHandler.sendMessage(obtain);
                    } else
                        mHandler.sendEmptyMessage(GlobalFields.WHAT_REQ_FAILED);
                } catch (MalformedURLException e) {
                    mHandler.sendEmptyMessage(GlobalFields.WHAT_MALFORMED_URL_EXCEPTION);
                    e.printStackTrace();
                } catch (IOException e) {

                    // Covers connection, write and read failures, including timeouts.
                    mHandler.sendEmptyMessage(GlobalFields.WHAT_IO_EXCEPTION);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void post_default_json_Map() {
        // Both lists are captured for the worker thread; bodyParams becomes the encoded body.
        List<KeyValueBean> headParams = mHttpBody.getKeyValueHeaderToString();
        List<KeyValueBean> bodyParams = mHttpBody.getKeyValueParamToString();


        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(mHttpBody.getUrl());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod(mHttpBody.getRequestType());
                    String contentType = mHttpBody.getContentType();
                    conn.setRequestProperty("Content-Type", contentType);
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setConnectTimeout(mHttpBody.getConnTimeOut());
                    conn.setReadTimeout(mHttpBody.getReadTimeOut());
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(true);
                    if (headParams != null && headParams.size() > 0) {
                        for (int i = 0; i < headParams.size(); i++) {
                            KeyValueBean keyValueBean = headParams.get(i);
                            conn.setRequestProperty(keyValueBean.getKey(), keyValueBean.getValue());
                        }
                    }
                    // Starts empty and stays empty when there are no parameters, which gives a
                    // zero-length body.
                    String paramStr = "";
                    if(bodyParams != null && bodyParams.size() > 0){
                        // Matches the same two content types that request() checks before calling
                        // this method, so through request() the default branch is not reached.
                        switch (contentType) {
                            case "application/json":
                            case "application/x-www-form-urlencoded":
                                JSONObject jsonObject = new JSONObject();
                                for (int i = 0; i < bodyParams.size(); i++) {
                                    String key = bodyParams.get(i).getKey();
                                    String value = bodyParams.get(i).getValue();
                                    if ("application/x-www-form-urlencoded".equals(contentType)) {
                                        // Form encoding: the first pair gets no '&', so (a,"x y")
                                        // and (b,"1") give a=x+y&b=1.
                                        if (i == 0)
                                            paramStr += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
                                        else
                                            paramStr += "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
                                    }else{
                                        // Values are stored as JSON strings. A repeated key keeps
                                        // its last value, and org.json throws JSONException for a
                                        // null key, which is reported as WHAT_JSON_EXCEPTION.
                                        jsonObject.put(key,value);
                                    }
                                }

                                if(!"application/x-www-form-urlencoded".equals(contentType)){
                                    // Replaces the empty string with the object's text: (a,"1")
                                    // and (b,"x") give {"a":"1","b":"x"}, with numbers sent as
                                    // quoted strings.
                                    paramStr = jsonObject.toString();
                                }
                                break;
                            // Reached only if this method is called directly with another content
                            // type; the error is posted, and the code then goes on to send an
                            // empty body.
                            default:
                                /*不在默认参数字符串规则里面,默认参数都不可用*/
                                mHandler.sendEmptyMessage(GlobalFields.WHAT_CANNOT_CONTENT_TYPE_EXCEPTION);
                                break;
                        }
                    }

                    // The connection opens here, after all headers have been set.
                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    if (!paramStr.isEmpty())
                      out.write(paramStr.getBytes("UTF-8"));
                    else
                      out.writeBytes("");
                    out.flush();
                    out.close();

                    //得到服务器的响应码
                    int responseCode = conn.getResponseCode();

                    // As in post_str, only status 200 is success; any other code posts
                    // WHAT_REQ_FAILED.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        byte[] buf = new byte[1024 * 1024];
                        int len = -1;

                        ByteArrayOutputStream json = new ByteArrayOutputStream();
                        while ((len = is.read(buf)) != -1) {
                            json.write(buf, 0, len);
                        }

                        is.close();
                        Message obtain = Message.obtain();
                        obtain.what = GlobalFields.WHAT_REQ_SUCCESS;
                        obtain.obj = json.toString("UTF-8");
                        // Successful responses are delivered to the callback as the raw response
                        // String; JSON parsing is left to the caller.
                        mHandler.sendMessage(obtain);
                    } else
                        mHandler.sendEmptyMessage(GlobalFields.WHAT_REQ_FAILED);
                } catch (MalformedURLException e) {
                    mHandler.sendEmptyMessage(GlobalFields.WHAT_MALFORMED_URL_EXCEPTION);
                    e.printStackTrace();
                } catch (IOException e) {
                    // Covers connect, write, read and timeout failures, and an unsupported
                    // encoding from URLEncoder.
                    mHandler.sendEmptyMessage(GlobalFields.WHAT_IO_EXCEPTION);
                    e.printStackTrace();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Caught only here, because this is the only transport that builds a
                    // JSONObject.
                    mHandler.sendEmptyMessage(GlobalFields.WHAT_JSON_EXCEPTION);
                }
            }
        }).start();

    }

}
