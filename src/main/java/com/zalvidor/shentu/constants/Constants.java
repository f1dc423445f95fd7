/*
 * The enums for the server list layout, the download sequence, error codes and alert behaviour.
 */
package com.zalvidor.shentu.constants;

public class Constants {

    // 服务器列表界面类型
    public enum LayoutType {
        NO,
        AGNET_LIST,
        MULTI_SERVER_LIST,
        SINGLE_SELECT_SERVER,
        SINGLE_SELECT_SERVER2,
        SINGLE_SELECT_SERVER3,
        SINGLE_SELECT_SERVER5,
        SINGLE_SELECT_SERVER6
    }

    // 下载步骤, 顺序不能改: setDownloadNextStep() 取 ordinal()+1
    public enum DownloadStep {
        /**
         * Ordinals run from NULL at 0 to FINISH at 14: one past CLIENT_VERSION (1) is APP (2), one
         * past TEST_SO (13) is FINISH (14), and FINISH has no next constant.
         */
        NULL,
        CLIENT_VERSION,
        APP,
        NATIVE_SO_VERSION,
        NATIVE_SO,
        AGENT_LIST,
        OEMSERVERLIST,
        UPDATEINFO,
        OFFICIAL_CATALOG,
        EXTRA_CATALOG,
        OFFICIAL_FILES,
        EXTRA_FILES,
        TEST_SO_VERSION,
        TEST_SO,
        FINISH
    }

    // 错误码, ordinal() 即显示给用户的错误码, NULL 表示没有错误
    public enum ErrorCode {
        /**
         * Because the ordinal is the number shown, LINK_NOT_EXIST is 1, SO_MD5 is 8 and
         * TEST_SO_MD5 is 30; inserting or reordering constants changes every number after that
         * point.
         */
        NULL,
        LINK_NOT_EXIST,
        CLIENT_VERSION_DOWN,
        APP_DOWN,
        SO_XML_DOWN,
        SO_DOWN,
        SO_NOT_EXIST,
        SO_SIZE,
        SO_MD5,
        AGENT_LIST_DOWN,
        OEMSERVERLIST_DOWN,
        OEMSERVERLIST_SIZE_ZERO,
        UPDATEINFO_DOWN,
        OFFICIAL_LIST_DOWN,
        OFFICIAL_DOWN,
        OFFICIAL_NOT_EXIST,
        OFFICIAL_SIZE_SERVER_NOT_EQUAL_LIST,
        OFFICIAL_SIZE_SERVER_NOT_EQUAL_DOWN,
        OFFICIAL_MD5,
        UNZIP,
        EXTRA_LIST_DOWN,
        EXTRA_DOWN,
        EXTRA_NOT_EXIST,
        EXTRA_SIZE_SERVER_NOT_EQUAL_LIST,
        EXTRA_SIZE_SERVER_NOT_EQUAL_DOWN,
        EXTRA_MD5,
        TEST_SO_XML_DOWN,
        TEST_SO_DOWN,
        TEST_SO_NOT_EXIST,
        TEST_SO_SIZE,
        TEST_SO_MD5
    }

    // 提示框类型, 决定按钮的行为
    public enum AlertDialogType {
        NULL,
        RETRY_DOWNLOAD,
        CONTINUE,
        DOWNLOAD_NEXT,
        EXIT,
        OK_EXIT
    }
}
