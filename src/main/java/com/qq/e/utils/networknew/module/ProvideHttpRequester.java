/*
 * Wraps one HttpRequest and starts it by calling its request dispatch.
 */
package com.qq.e.utils.networknew.module;

public class ProvideHttpRequester {

    private HttpRequest mHttpRequester;

    public ProvideHttpRequester(HttpRequest httpRequester) {
        this.mHttpRequester = httpRequester;
    }

    public void startRequest(){
        mHttpRequester.request();
    }
}
