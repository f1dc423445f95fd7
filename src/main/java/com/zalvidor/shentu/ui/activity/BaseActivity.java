package com.zalvidor.shentu.ui.activity;

import android.support.v4.app.FragmentActivity;

// 启动器界面的基类
public class BaseActivity extends FragmentActivity {
}
