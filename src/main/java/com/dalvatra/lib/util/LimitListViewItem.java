/*
 * Caps the height of a ListView so that no more than maxShowItem rows are visible at once. Both
 * public entry points first register a one-shot pre-draw listener and then change the list's data.
 * The listener therefore runs after the new rows are laid out. It counts them and, if there are
 * too many, resizes the list from the first row's measured height.
 */
package com.dalvatra.lib.util;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * 限制 listView 最多显示的 item 个数
 * notifyDataSetChanged() 前必须调用  setAdapter() 否则getChildCount为空
 */
public class LimitListViewItem {

    private ListView listView;

    private BaseAdapter adapter;

    /**
     * The row limit, and also the multiplier used when the capped height is computed.
     */
    private int maxShowItem;

    public LimitListViewItem(ListView listView, BaseAdapter adapter, int maxShowItem) {
        this.listView = listView;
        this.adapter = adapter;
        this.maxShowItem = maxShowItem;
    }

    /**
     * 检查listView高度（动态加载子view）
     */
    private void checkHeight() {
        final ViewTreeObserver observer = listView.getViewTreeObserver();
        // The listener is registered before the adapter change, so it runs on the next draw after
        // the rows are created.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself, so each call measures only once instead of on every
                // frame.
                listView.getViewTreeObserver().removeOnPreDrawListener(this);
                setListViewHeight();
                // Returning false cancels this draw pass, so the next pass uses the new layout
                // params.
                return false;
            }
        });
    }

    /**
     * 判断是否需要限制listView高度
     */
    private void setListViewHeight() {
        // The child count is the number of rows currently laid out, not the adapter's count. A
        // list already within the limit keeps its size.
        if (listView.getChildCount() > maxShowItem) {
            setListViewHeightBasedOnChildren(listView);
        }
    }

    /**
     * 更新listView 高
     * @param listView
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        //把一个item的高*限制的显示个数
        int itemHeight = listView.getChildAt(0).getHeight() * maxShowItem;
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // For example, 100 px rows, a limit of 3, a 2 px divider and 10 px padding on top and
        // bottom give 300 + 4 + 20 = 324 px.
        params.height = itemHeight + (listView.getDividerHeight() * (maxShowItem -1)) +
                listView.getPaddingBottom()  + listView.getPaddingTop();
        listView.setLayoutParams(params);
    }

    public void notifyDateSetChanged() {
        checkHeight();
        adapter.notifyDataSetChanged();
    }

    public void setAdapter() {
        checkHeight();
        listView.setAdapter(adapter);
    }

}
