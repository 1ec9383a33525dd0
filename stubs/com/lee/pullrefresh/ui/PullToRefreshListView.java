package com.lee.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for Li Hong's pull-to-refresh PullToRefreshListView: a ListView in a PullToRefreshBase.
 * A downward drag of the list while it shows its first row starts a pull-down refresh. With scroll
 * load on and more data to come, a scroll that stops with the last row showing starts one pull-up
 * load, and no other until onPullUpRefreshComplete. The footer says when a load runs or there is
 * no more data.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    private final ListView listView;
    private final TextView footerView;
    private boolean scrollLoadEnabled;
    private boolean hasMoreData = true;
    private float downY;
    private boolean downAtTop;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = getRefreshableView();
        final float pullDistance = 60 * context.getResources().getDisplayMetrics().density;
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        downAtTop = isFirstItemVisible();
                        break;
                    case MotionEvent.ACTION_UP:
                        // The refresh starts only on release. The header does not follow the
                        // finger during the drag as it does in the library.
                        if (downAtTop && isFirstItemVisible() && event.getY() - downY >= pullDistance) {
                            startPullDownRefresh();
                        }
                        downAtTop = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        downAtTop = false;
                        break;
                }
                return false;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollLoadEnabled && hasMoreData && scrollState != SCROLL_STATE_TOUCH_SCROLL
                        && isLastItemVisible()) {
                    startPullUpLoad();
                    updateFooter();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        footerView.setPadding(padding, padding, padding, padding);
        footerView.setVisibility(GONE);
        FrameLayout footer = new FrameLayout(context);
        footer.addView(footerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        listView.addFooterView(footer, null, false);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ListView(context);
    }

    /** With true, scrolling to the end of the list loads more (onPullUpToRefresh). */
    public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
        this.scrollLoadEnabled = scrollLoadEnabled;
        updateFooter();
    }

    /** With false, scroll loading stops and the footer says there is no more data. */
    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
        updateFooter();
    }

    @Override
    public void onPullUpRefreshComplete() {
        super.onPullUpRefreshComplete();
        updateFooter();
    }

    private void updateFooter() {
        if (!scrollLoadEnabled) {
            footerView.setVisibility(GONE);
        } else if (isPullLoading()) {
            footerView.setText("正在加载...");
            footerView.setVisibility(VISIBLE);
        } else if (!hasMoreData) {
            footerView.setText("没有更多数据了");
            footerView.setVisibility(VISIBLE);
        } else {
            footerView.setVisibility(GONE);
        }
    }

    private boolean isFirstItemVisible() {
        if (listView.getChildCount() == 0) {
            return true;
        }
        return listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
    }

    private boolean isLastItemVisible() {
        int count = listView.getCount();
        // The footer row is always there; a list with no data rows has nothing to load after.
        if (count <= listView.getFooterViewsCount()) {
            return false;
        }
        return listView.getLastVisiblePosition() >= count - 1 - listView.getFooterViewsCount();
    }
}
