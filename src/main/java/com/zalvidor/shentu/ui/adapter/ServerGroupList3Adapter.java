package com.zalvidor.shentu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hzyotoy.base.util.UIUtil;

import java.util.ArrayList;

// 服务器组列表, 选中项换背景
public class ServerGroupList3Adapter extends BaseAdapter {
    protected Context context;
    private String itemLayout;
    private ArrayList<String> titles = new ArrayList<>();
    private int selectItem = -1;

    public ServerGroupList3Adapter(Context context) {
        this(context, "st_listview_servergroup");
    }

    protected ServerGroupList3Adapter(Context context, String itemLayout) {
        this.context = context;
        this.itemLayout = itemLayout;
    }

    public void clear() {
        titles.clear();
    }

    public void addTitle(String title) {
        titles.add(title);
    }

    public void setSelectItem(int index) {
        selectItem = index;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(UIUtil.getLayoutId(context, itemLayout), parent, false);
        }
        TextView tv = convertView.findViewById(UIUtil.getViewId(context, "TextTitle"));
        tv.setText(titles.get(position));
        String bg = (position == selectItem) ? "st_image_102" : "st_image_101";
        convertView.setBackgroundResource(UIUtil.getDrawableId(context, bg));
        return convertView;
    }
}
