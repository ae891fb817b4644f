package ixdeno.client;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid whose number of columns follows the available width: as many columns of columnWidth
 * pixels as fit, at least one. Recomputed whenever the width changes.
 */
public class AutoFitGridLayoutManager extends GridLayoutManager {

	private int columnWidth;
	private int lastWidth = -1;

	public AutoFitGridLayoutManager(Context context, int columnWidth) {
		// Starts with one column; the real count is set once the width is known.
		super(context, 1);
		this.columnWidth = columnWidth;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		int width = getWidth();
		if (columnWidth > 0 && width > 0 && width != lastWidth) {
			int totalSpace = width - getPaddingRight() - getPaddingLeft();
			setSpanCount(Math.max(1, totalSpace / columnWidth));
			lastWidth = width;
		}
		super.onLayoutChildren(recycler, state);
	}
}
