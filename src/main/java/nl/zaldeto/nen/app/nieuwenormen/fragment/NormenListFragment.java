package nl.zaldeto.nen.app.nieuwenormen.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import nl.zaldeto.nen.app.nieuwenormen.DataManager;
import nl.zaldeto.nen.app.nieuwenormen.R;
import nl.zaldeto.nen.app.nieuwenormen.activity.DetailActivity;
import nl.zaldeto.nen.app.nieuwenormen.activity.NormenActivity;
import nl.zaldeto.nen.app.nieuwenormen.adapter.NormenListAdapter;

public class NormenListFragment extends ListFragment implements AbsListView.OnScrollListener{

	private NormenActivity activity;
	private NormenListAdapter adapter;
	private View loadingView;

	/** Keeps track of whether we are waiting for a server response to load more feeds. */
	private boolean isLoading;
	private int normType;
	private int footerHeight;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (NormenActivity) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setEmptyText(getResources().getString(R.string.normen_empty));

		adapter = new NormenListAdapter(activity);

		Bundle args = getArguments();
		if (args != null) {
			normType = args.getInt("nl.zaldeto.nen.app.nieuwenormen.NORM_TYPE", 0);
		}

		DisplayMetrics m = getResources().getDisplayMetrics();
		// 26dp converted to pixels, e.g. 52 px at density 2.0; used to scroll the loading footer
		// into view.
		footerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, m);

		ListView list = getListView();
		loadingView = activity.getLayoutInflater().inflate(R.layout.list_footer_loading, list, false);
		// The footer is added before the adapter is set, so it shows while the first load is
		// pending.
		list.addFooterView(loadingView, null, false);
		isLoading = true;

		refreshContent();

		list.setOnScrollListener(this);
	}

	/** Opens the detail view for the clicked norm. */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions at or past the adapter count belong to the loading footer and are ignored.
		if (position < adapter.getCount()) {

			int normId = (int) id;

			// storing this norm as seen, then updating the adapter only to
			// refresh the title color
			DataManager.getInstance().markNormAsSeen(normId);
			adapter.markAsSeen(position);

			Intent intent = new Intent(getActivity(), DetailActivity.class);
			intent.putExtra("nl.zaldeto.nen.app.nieuwenormen.NORM_ID", normId);
			startActivity(intent);
		}
	}

	/** Loads any newly retrieved norms or popular feeds into the adapter, then displays the list. */
	public void refreshContent() {
		if (activity.content != null) {
			// Type 0 shows the norm feed, any other value shows the popular feed.
			adapter.setData(normType == 0 ? activity.content.normen : activity.content.popular);

			// Before the view exists only the data is stored; the adapter is attached later on the
			// next refresh.
			if (getView() != null) {
				if (getListAdapter() == null) {
					setListAdapter(adapter);
				}
				getListView().removeFooterView(loadingView);
			}

			// Clearing this lets scrolling to the end request the next page.
			isLoading = false;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// do nothing
	}

	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		// check if we have to load more rows
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !isLoading
				&& ((normType == 0 && !activity.content.allNormenLoaded)
					|| (normType == 1 && !activity.content.allPopularLoaded))
				&& listView.getLastVisiblePosition() >= listView.getCount() - 1) {

			// add loader to list, will be removed when view refreshes
			getListView().addFooterView(loadingView, null, false);
			// Set before loadMoreData so a second idle scroll cannot request the same page twice.
			isLoading = true;

			activity.loadMoreData(normType);

			// try to smoothly scroll to the new item that will display the loading indicator, has false starts though
			listView.post(new Runnable() {
				@Override
				public void run() {
					getListView().smoothScrollBy(footerHeight, 300);
				}
			});
		}
	}

}
