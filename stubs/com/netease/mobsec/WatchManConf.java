// Stand-in for the outside anti-cheat SDK's settings, which no registry here serves.
package com.netease.mobsec;

public class WatchManConf {

    boolean collectApk;

    boolean collectSensor;

    public void setCollectApk(boolean collectApk) {
        this.collectApk = collectApk;
    }

    public void setCollectSensor(boolean collectSensor) {
        this.collectSensor = collectSensor;
    }
}
