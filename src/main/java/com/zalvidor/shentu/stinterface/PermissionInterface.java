package com.zalvidor.shentu.stinterface;

// 运行时权限申请结果
public interface PermissionInterface {
    boolean requestPermissionResult(boolean isSucc);
}
