package com.zalvidor.shentu.ui.fragment;

import android.view.MotionEvent;

// MainActivity 把按下事件转给注册的界面
public interface STTouchListener {
    void onTouchEvent(MotionEvent ev);
}
