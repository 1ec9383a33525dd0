package com.lee.pullrefresh.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for Li Hong's pull-to-refresh PullToRefreshBase: a vertical LinearLayout with a header
 * line over the refreshable view. The header shows while a pull-down refresh runs, from its start
 * until onPullDownRefreshComplete. Subclasses make the view and decide when a pull happened.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Told when the user pulls the list down (refresh) or up at its end (load more). */
    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final TextView headerView;
    private final T refreshableView;
    private OnRefreshListener<T> refreshListener;
    private boolean pullRefreshing;
    private boolean pullLoading;
    private CharSequence lastUpdatedLabel;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setPadding(padding, padding, padding, padding);
        headerView.setVisibility(GONE);
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Makes the view this layout holds (it must not take the layout's own attributes, such as its id). */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
        this.refreshListener = refreshListener;
    }

    /** Starts a pull-down refresh by code after delayMillis, as if the user had pulled. */
    public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
        // smoothScroll is ignored in this stub: the header just appears after the delay, without
        // the scrolling the library does.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startPullDownRefresh();
            }
        }, delayMillis);
    }

    public void onPullDownRefreshComplete() {
        pullRefreshing = false;
        headerView.setVisibility(GONE);
    }

    public void onPullUpRefreshComplete() {
        pullLoading = false;
    }

    public void setLastUpdatedLabel(CharSequence label) {
        lastUpdatedLabel = label;
    }

    protected boolean isPullLoading() {
        return pullLoading;
    }

    /** Shows the header and tells the listener, unless a refresh or load is already running. */
    protected void startPullDownRefresh() {
        if (pullRefreshing || pullLoading) {
            return;
        }
        pullRefreshing = true;
        String text = "正在加载...";
        if (lastUpdatedLabel != null && lastUpdatedLabel.length() > 0) {
            text += "\n最后更新：" + lastUpdatedLabel;
        }
        headerView.setText(text);
        headerView.setVisibility(VISIBLE);
        if (refreshListener != null) {
            refreshListener.onPullDownToRefresh(this);
        }
    }

    /** Tells the listener to load more, unless a refresh or load is already running. */
    protected void startPullUpLoad() {
        if (pullRefreshing || pullLoading) {
            return;
        }
        pullLoading = true;
        if (refreshListener != null) {
            refreshListener.onPullUpToRefresh(this);
        }
    }
}
