package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app host's module base (DCloud's SDK is served by no registry). The host
 * creates the module, sets mUniSDKInstance to the page it is bound to and forwards the page's
 * resume and permission results to it.
 */
public class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public void onActivityResume() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
