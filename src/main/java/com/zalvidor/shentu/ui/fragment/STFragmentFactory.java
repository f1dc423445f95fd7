package com.zalvidor.shentu.ui.fragment;

import com.zalvidor.shentu.constants.Constants;

// 按布局类型创建服务器列表界面
public class STFragmentFactory {
    private static STFragmentFactory instance = null;

    private STFragmentFactory() {}

    public static STFragmentFactory getInstance() {
        if (instance == null) {
            instance = new STFragmentFactory();
        }
        return instance;
    }

    // 单服列表都用 STServerListStyle3Fragment; 代理列表, 多服列表和 NO 在这里没有界面, 返回 null
    public STBaseFragment create(Constants.LayoutType layoutType) {
        switch (layoutType) {
            case SINGLE_SELECT_SERVER:
            case SINGLE_SELECT_SERVER2:
            case SINGLE_SELECT_SERVER3:
            case SINGLE_SELECT_SERVER5:
            case SINGLE_SELECT_SERVER6:
                return new STServerListStyle3Fragment();
            default:
                return null;
        }
    }
}
