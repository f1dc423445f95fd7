// Stand-in for Bangcle Everisk anti-cheat's CallBack: receives the risk reports.
package com.bangcle.everisk.core;

public interface CallBack {
    void onResult(Type type, Object o);
}
