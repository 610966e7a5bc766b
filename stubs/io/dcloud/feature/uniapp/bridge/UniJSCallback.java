package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host's callback into the page's JavaScript (DCloud's SDK is served by
 * no registry). The host hands one in with each call: invoke answers once, invokeAndKeepAlive
 * leaves the callback open for more answers.
 */
public interface UniJSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
