// Stand-in for the Android Support Library's LinearLayoutManager (not served by any reachable
// registry): scrolls the stand-in RecyclerView's vertical list and reports which row is in view.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	private int pendingPosition = RecyclerView.NO_POSITION;

	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		if (recyclerView == null) return;
		pendingPosition = position;
		recyclerView.post(() -> {
			View row = recyclerView.rowAt(pendingPosition);
			if (row != null) recyclerView.scrollTo(0, row.getTop());
		});
	}

	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null) return RecyclerView.NO_POSITION;
		int top = recyclerView.getScrollY();
		int bottom = top + recyclerView.getHeight();
		for (int position = 0; position < recyclerView.rowCount(); position++) {
			View row = recyclerView.rowAt(position);
			if (row.getTop() >= top && row.getBottom() <= bottom) return position;
		}
		return RecyclerView.NO_POSITION;
	}
}
