/*
 * Stand-in for the outside class com.emilsjolander.components.stickylistheaders.StickyListHeadersListView
 * (StickyListHeaders library, app's own 1.x copy with load-more and pull-refresh listeners), as used by
 * com.tordano.metrol.activity.BillActivity. A ListView that draws the adapter's header view of the first
 * visible row's group pinned at its top, above the rows (its height is the list's top padding), calls OnLoadingMoreLinstener when a scroll stops on the last row
 * and OnPullRefreshMoreLinstener when it is dragged down while its first row is fully visible.
 */
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StickyListHeadersListView extends ListView {

	public interface OnLoadingMoreLinstener {
		void OnLoadingMore();
	}

	public interface OnPullRefreshMoreLinstener {
		void OnPullRefresh();
	}

	private StickyListHeadersAdapter stickyAdapter;
	private View header;
	private OnLoadingMoreLinstener loadingMoreListener;
	private OnPullRefreshMoreLinstener pullRefreshListener;
	private float pullStartY;

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && loadingMoreListener != null && getCount() > 0
						&& getLastVisiblePosition() == getCount() - 1) {
					loadingMoreListener.OnLoadingMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public void setLoadingMoreListener(OnLoadingMoreLinstener listener) {
		loadingMoreListener = listener;
	}

	public void setPullRefreshMoreLinstener(OnPullRefreshMoreLinstener listener) {
		pullRefreshListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		stickyAdapter = adapter instanceof StickyListHeadersAdapter ? (StickyListHeadersAdapter) adapter : null;
		header = null;
		super.setAdapter(adapter);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean atTop = getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pullStartY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!atTop) {
				pullStartY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (atTop && pullRefreshListener != null
					&& ev.getY() - pullStartY > 50 * getResources().getDisplayMetrics().density) {
				pullRefreshListener.OnPullRefresh();
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (stickyAdapter != null && stickyAdapter.getCount() > 0) {
			header = stickyAdapter.getHeaderView(0, header, this);
			header.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(),
					MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			setPadding(getPaddingLeft(), header.getMeasuredHeight(), getPaddingRight(), getPaddingBottom());
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * The pinned header is always drawn flush with the list's top edge and only changes once the
	 * first visible row belongs to a new group. The StickyListHeaders library instead slides the
	 * current header up as the next group's header reaches it. This stub never offsets it, so the
	 * two headers are never seen together during a scroll.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int position = getFirstVisiblePosition() - getHeaderViewsCount();
		if (stickyAdapter == null || position < 0 || position >= stickyAdapter.getCount()) {
			return;
		}
		header = stickyAdapter.getHeaderView(position, header, this);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		header.layout(0, 0, width, header.getMeasuredHeight());
		canvas.save();
		canvas.translate(getPaddingLeft(), 0);
		header.draw(canvas);
		canvas.restore();
	}
}
