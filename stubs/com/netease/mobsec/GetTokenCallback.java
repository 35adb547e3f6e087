// Stand-in for the outside anti-cheat SDK's token callback, which no registry here serves.
package com.netease.mobsec;

public interface GetTokenCallback {

    void onResult(int code, String msg, String token);
}
