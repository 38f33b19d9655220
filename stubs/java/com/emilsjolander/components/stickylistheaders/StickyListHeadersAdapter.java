/*
 * Stand-in for the outside interface com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter
 * (StickyListHeaders library, app's own 1.x copy), as used by com.tordano.metrol.activity.BillActivity:
 * rows with the same header id share one header view.
 */
package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {
	View getHeaderView(int position, View convertView, ViewGroup parent);

	long getHeaderId(int position);
}
