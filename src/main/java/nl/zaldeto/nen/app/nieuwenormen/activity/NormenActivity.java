/*
 * Shows the norms of one vakgebied, whose id comes from the intent, in a ViewPager fed by a
 * NormenPagerAdapter, with the vakgebied name as the action bar title. The feed content comes from
 * DataManager's cache when it is there. Otherwise loadMoreData requests it, and the response
 * replaces content and asks the adapter to refresh. Each page selection and each start is reported
 * as a screen view whose label depends on the page index.
 */
package nl.zaldeto.nen.app.nieuwenormen.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.android.volley.Response;

import nl.zaldeto.nen.app.nieuwenormen.DataManager;
import nl.zaldeto.nen.app.nieuwenormen.MyApplication;
import nl.zaldeto.nen.app.nieuwenormen.R;
import nl.zaldeto.nen.app.nieuwenormen.adapter.NormenPagerAdapter;
import nl.zaldeto.nen.app.nieuwenormen.model.VakgebiedFeed;
import nl.zaldeto.nen.app.nieuwenormen.model.VakgebiedFeedContent;

public class NormenActivity extends ActionBarActivity implements ViewPager.OnPageChangeListener {
	private NormenPagerAdapter adapter;
	private ViewPager pager;
	private int vakgebiedId;
	private String vakgebiedName;

	/**
	 * Public, and replaced as a whole when a load response arrives; when nothing was cached it
	 * stays null until then.
	 */
	public VakgebiedFeedContent content;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normen);

		// Retrieve vakgebied
        vakgebiedId = getIntent().getIntExtra("nl.zaldeto.nen.app.nieuwenormen.VAKGEBIED_ID", 0);
		vakgebiedName = DataManager.getInstance().getVakgebiedName(vakgebiedId);
 
		// Initialize ActionBar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(vakgebiedName);

        // Initialize the pager and the adapter
        adapter = new NormenPagerAdapter(getSupportFragmentManager(), this);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOnPageChangeListener(this);
        pager.setAdapter(adapter);

		// Retrieve or load data
		VakgebiedFeed feed = DataManager.getInstance().getVakgebiedFeed(vakgebiedId);
		if (feed != null) {
        	content = feed.content;
        }
		else {
			// With no cached feed, a load starts with normType -1, so content is filled only later
			// by the response listener.
			loadMoreData(-1);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reports whichever page is current on every start, including after returning to this
		// activity.
		onPageSelected(pager.getCurrentItem());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// no action
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// no action
	}

	@Override
	public void onPageSelected(int index) {
		// Index 0 is labelled "Nieuwe" and every other index "Top"; for example, page 1 of a
		// vakgebied named X gives "Top normen voor 'X'".
		MyApplication.trackScreenView(String.format(
			"%s normen voor '%s'",
			(index == 0) ? "Nieuwe" : "Top",
			vakgebiedName
		));
	}

	/**
	 * Load more data.
	 * @param normType The norm type to load data for.
	 */
	public void loadMoreData(int normType) {
		DataManager dm = DataManager.getInstance();
		dm.loadVakgebiedFeed(
			vakgebiedId,
			new Response.Listener<VakgebiedFeedContent>() {
				@Override
				public void onResponse(VakgebiedFeedContent response) {
					content = response;
					// content is assigned before refreshContent, so the refresh runs after the new
					// response is in place.
					adapter.refreshContent();
				}
			},
			true,
			normType
		);
	}
}
