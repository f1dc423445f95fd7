package com.zalvidor.shentu.eventbus;

import com.zalvidor.shentu.constants.Constants;

// 切换服务器列表界面的事件, NO 表示隐藏当前界面
public class ChangeFragmentEvent {
    private Constants.LayoutType layoutType;

    public ChangeFragmentEvent(Constants.LayoutType layoutType) {
        this.layoutType = layoutType;
    }

    public Constants.LayoutType getLayoutType() {
        return layoutType;
    }
}
