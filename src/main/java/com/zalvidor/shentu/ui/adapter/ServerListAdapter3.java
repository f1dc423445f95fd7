package com.zalvidor.shentu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.hzyotoy.base.util.UIUtil;

import java.util.ArrayList;

// 服务器列表(两列), 在组列表的基础上显示新服, 状态和推荐标记
public class ServerListAdapter3 extends ServerGroupList3Adapter {
    // 状态颜色: 0 维护, 1 流畅, 2 繁忙, 3 爆满
    private static final int[] STATUS_COLORS = {Color.GRAY, Color.GREEN, Color.YELLOW, Color.RED};

    private ArrayList<Boolean> newMarks = new ArrayList<>();
    private ArrayList<Integer> statuses = new ArrayList<>();
    private ArrayList<Boolean> recommandMarks = new ArrayList<>();

    public ServerListAdapter3(Context context) {
        super(context, "st_grid_view_adapter_style3");
    }

    @Override
    public void clear() {
        super.clear();
        newMarks.clear();
        statuses.clear();
        recommandMarks.clear();
    }

    public void addTitle(String name, boolean isNew, int status, boolean isRecommand) {
        addTitle(name);
        newMarks.add(isNew);
        statuses.add(status);
        recommandMarks.add(isRecommand);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        showMark(view, "ImageIsNew", newMarks.get(position));
        showMark(view, "ImageIsRecommand", recommandMarks.get(position));
        int status = Math.max(0, Math.min(statuses.get(position), STATUS_COLORS.length - 1));
        view.findViewById(UIUtil.getViewId(context, "ImageStatus")).setBackgroundColor(STATUS_COLORS[status]);
        return view;
    }

    private void showMark(View view, String name, boolean show) {
        view.findViewById(UIUtil.getViewId(context, name)).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
