/*
 * Supplies the two pages of the ViewPager in NormenActivity, each a NormenListFragment that learns
 * from its argument which list to show. getItem only builds fresh fragments. instantiateItem
 * records whatever fragment the FragmentManager hands back, new or restored, in a position-keyed
 * map. refreshContent uses that map to pass a finished load to every live page.
 */
package nl.zaldeto.nen.app.nieuwenormen.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import nl.zaldeto.nen.app.nieuwenormen.R;
import nl.zaldeto.nen.app.nieuwenormen.activity.NormenActivity;
import nl.zaldeto.nen.app.nieuwenormen.fragment.NormenListFragment;

/** Two pages of norms: new (type 0) and popular (type 1). */
public class NormenPagerAdapter extends FragmentPagerAdapter {

	private final NormenActivity activity;
	private final SparseArray<NormenListFragment> fragments = new SparseArray<NormenListFragment>();

	public NormenPagerAdapter(FragmentManager fm, NormenActivity activity) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		// The position doubles as the norm type: page 0 gets type 0 and page 1 type 1, the same
		// order getPageTitle uses.
		args.putInt("nl.zaldeto.nen.app.nieuwenormen.NORM_TYPE", position);
		NormenListFragment fragment = new NormenListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Also keeps fragments the manager restored, which getItem does not create again.
		NormenListFragment fragment = (NormenListFragment) super.instantiateItem(container, position);
		fragments.put(position, fragment);
		return fragment;
	}

	@Override
	public int getCount() {
		// Fixed at two, matching the two titles below. Positions outside 0 and 1 are never asked
		// for.
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Only position 0 gets the "new" title; any other position gets the "top" title.
		return activity.getString(position == 0 ? R.string.page_new : R.string.page_top);
	}

	/** Hands a finished load on to the pages. */
	public void refreshContent() {
		// Only pages that have been instantiated are in the map; a page the pager has not built
		// yet is skipped.
		for (int i = 0; i < fragments.size(); i++)
			fragments.valueAt(i).refreshContent();
	}
}
