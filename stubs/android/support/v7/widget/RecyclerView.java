// Stand-in for the Android Support Library's RecyclerView (not served by any reachable registry):
// a scrolling vertical list holding one bound row view per adapter item, re-bound when the
// adapter reports that its data changed.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {
	public static final int NO_POSITION = -1;

	private final LinearLayout rows;
	private Adapter adapter;
	private LayoutManager layoutManager;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setHasFixedSize(boolean hasFixedSize) {
		// Rows are laid out by the LinearLayout they sit in; their size needs no hint.
	}

	public void setLayoutManager(LayoutManager manager) {
		layoutManager = manager;
		manager.recyclerView = this;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setAdapter(Adapter newAdapter) {
		if (adapter != null) adapter.recyclerView = null;
		adapter = newAdapter;
		if (adapter != null) adapter.recyclerView = this;
		bindRows();
	}

	@SuppressWarnings("unchecked")
	void bindRows() {
		rows.removeAllViews();
		if (adapter == null) return;
		int count = adapter.getItemCount();
		for (int position = 0; position < count; position++) {
			ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
			adapter.onBindViewHolder(holder, position);
			rows.addView(holder.itemView);
		}
	}

	int rowCount() {
		return rows.getChildCount();
	}

	View rowAt(int position) {
		return rows.getChildAt(position);
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			if (recyclerView != null) recyclerView.bindRows();
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}
}
