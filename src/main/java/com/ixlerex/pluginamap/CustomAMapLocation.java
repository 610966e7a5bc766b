package com.ixlerex.pluginamap;

import com.amap.api.location.AMapLocation;

/**
 * The AMap fix handed to the page, with the fields that the module adds: the fix time as text,
 * a compass label for the bearing, and whether a denied permission will no longer be asked for.
 * The public no-arg constructor lets fastjson copy an AMapLocation into it.
 */
public class CustomAMapLocation extends AMapLocation {

    private String formatTime;
    private String direction;
    private boolean deniedPermissionAndNoAsk;

    public CustomAMapLocation() {
        super("");
    }

    public String getFormatTime() {
        return formatTime;
    }

    public void setFormatTime(String formatTime) {
        this.formatTime = formatTime;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public boolean isDeniedPermissionAndNoAsk() {
        return deniedPermissionAndNoAsk;
    }

    public void setDeniedPermissionAndNoAsk(boolean deniedPermissionAndNoAsk) {
        this.deniedPermissionAndNoAsk = deniedPermissionAndNoAsk;
    }
}
