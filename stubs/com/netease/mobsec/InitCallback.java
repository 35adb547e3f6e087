// Stand-in for the outside anti-cheat SDK's init callback, which no registry here serves.
package com.netease.mobsec;

public interface InitCallback {

    void onResult(int code, String msg);
}
