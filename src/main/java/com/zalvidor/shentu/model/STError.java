package com.zalvidor.shentu.model;

import com.zalvidor.shentu.constants.Constants;

// 错误码对应的提示文字
public class STError {

    public String getTip(Constants.ErrorCode errorCode) {
        switch (errorCode) {
            case LINK_NOT_EXIST: return "下载链接不存在";
            case CLIENT_VERSION_DOWN: return "客户端版本文件下载失败";
            case APP_DOWN: return "客户端下载失败";
            case SO_XML_DOWN: return "so版本文件下载失败";
            case SO_DOWN: return "so文件下载失败";
            case SO_NOT_EXIST: return "so文件不存在";
            case SO_SIZE: return "so文件大小不对";
            case SO_MD5: return "so文件MD5校验失败";
            case AGENT_LIST_DOWN: return "游戏列表下载失败";
            case OEMSERVERLIST_DOWN: return "服务器列表下载失败";
            case OEMSERVERLIST_SIZE_ZERO: return "服务器列表为空";
            case UPDATEINFO_DOWN: return "更新信息下载失败";
            case OFFICIAL_LIST_DOWN: return "官方资料列表下载失败";
            case OFFICIAL_DOWN: return "官方资料下载失败";
            case OFFICIAL_NOT_EXIST: return "官方资料文件不存在";
            case OFFICIAL_SIZE_SERVER_NOT_EQUAL_LIST: return "官方资料文件大小与列表不一致";
            case OFFICIAL_SIZE_SERVER_NOT_EQUAL_DOWN: return "官方资料文件大小与下载不一致";
            case OFFICIAL_MD5: return "官方资料文件MD5校验失败";
            case UNZIP: return "文件解压失败";
            case EXTRA_LIST_DOWN: return "代理资料列表下载失败";
            case EXTRA_DOWN: return "代理资料下载失败";
            case EXTRA_NOT_EXIST: return "代理资料文件不存在";
            case EXTRA_SIZE_SERVER_NOT_EQUAL_LIST: return "代理资料文件大小与列表不一致";
            case EXTRA_SIZE_SERVER_NOT_EQUAL_DOWN: return "代理资料文件大小与下载不一致";
            case EXTRA_MD5: return "代理资料文件MD5校验失败";
            case TEST_SO_XML_DOWN: return "测试so版本文件下载失败";
            case TEST_SO_DOWN: return "测试so文件下载失败";
            case TEST_SO_NOT_EXIST: return "测试so文件不存在";
            case TEST_SO_SIZE: return "测试so文件大小不对";
            case TEST_SO_MD5: return "测试so文件MD5校验失败";
            default: return "";
        }
    }
}
