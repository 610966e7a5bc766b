package com.dorsalor.app.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * 微信支付回调
 * 应用路径下的wxapi包中目录中创建WXPayEntryActivity类,必须继承自该类
 *
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity{
}
