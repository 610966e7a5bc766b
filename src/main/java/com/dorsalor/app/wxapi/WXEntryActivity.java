package com.dorsalor.app.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 微信登录/分享回调
 * 应用路径下的wxapi包中目录中创建WXEntryActivity类,必须继承自该类
 *
 */
public class WXEntryActivity extends AbsWXCallbackActivity{
}
