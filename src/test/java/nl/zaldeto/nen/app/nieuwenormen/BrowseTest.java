/*
 * Robolectric tests of browsing. They cover going from the launcher list into a vakgebied's two
 * norm pages, loading more pages on scroll, opening a norm's detail screen, how seen norms are
 * marked and the info screen. setUp resets the singletons through StandIns. It then waits until
 * the launcher shows four rows and DataManager holds the feed for 1. The helpers find page
 * fragments by the tag FragmentPagerAdapter gives them and read row icons and texts back for
 * assertions.
 */
package nl.zaldeto.nen.app.nieuwenormen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import nl.zaldeto.nen.app.nieuwenormen.activity.DetailActivity;
import nl.zaldeto.nen.app.nieuwenormen.activity.InfoActivity;
import nl.zaldeto.nen.app.nieuwenormen.activity.NormenActivity;
import nl.zaldeto.nen.app.nieuwenormen.activity.VakgebiedenActivity;

/**
 * A fixed 360x640dp xhdpi screen keeps the number of laid-out rows predictable. Assertions on
 * getChildCount rely on this.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseTest {

	/**
	 * Replaced by setUp and by tests that start a second launcher; openConstruction always taps
	 * the latest one.
	 */
	private VakgebiedenActivity launcher;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		launcher = Robolectric.buildActivity(VakgebiedenActivity.class).setup().visible().get();
		ListView list = launcher.findViewById(android.R.id.list);
		// Four children means the header plus three vakgebied rows. The feed check makes sure the
		// tapped vakgebied's data is there before any test opens it.
		assertTrue(StandIns.waitFor(() -> list.getChildCount() == 4 && DataManager.getInstance().getVakgebiedFeed(1) != null));
	}

	/** Taps the first vakgebied, Construction, and opens the screen it starts. */
	private NormenActivity openConstruction() {
		ListView list = launcher.findViewById(android.R.id.list);
		// Position 1 is used because position 0 is the header. Robolectric only records the
		// started intent, so that intent is used to build NormenActivity by hand.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		return Robolectric.buildActivity(NormenActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().visible().get();
	}

	private static ListView page(NormenActivity activity, int index) throws Exception {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so index 0
		// finds the new page and index 1 the top page.
		ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
		// Waits until the adapter is set and every item has a laid-out row, so child counts can
		// stand for item counts.
		assertTrue(StandIns.waitFor(() -> fragment.getListAdapter() != null && fragment.getListView().getChildCount() == fragment.getListAdapter().getCount()));
		return fragment.getListView();
	}

	private static int icon(View row) {
		// Gives the drawable resource id the push icon was created from, so it can be compared
		// with R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(R.id.icon_push)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void tappingAVakgebiedShowsItsNewAndTopNorms() throws Exception {
		NormenActivity activity = openConstruction();
		assertEquals("Construction", activity.getSupportActionBar().getTitle());
		ViewPager pager = activity.findViewById(R.id.pager);
		assertEquals("New", pager.getAdapter().getPageTitle(0));
		assertEquals("Top", pager.getAdapter().getPageTitle(1));

		ListView newNormen = page(activity, 0);
		assertEquals(5, newNormen.getChildCount());
		assertEquals("NEN 1010 Electrical installations", text(newNormen.getChildAt(0), R.id.title));
		// Rows on the new page differ in icon: row 0 expects icon_publicatie and row 1 icon_norm.
		assertEquals(R.drawable.icon_publicatie, icon(newNormen.getChildAt(0)));
		assertEquals(R.drawable.icon_norm, icon(newNormen.getChildAt(1)));
		ListView top = page(activity, 1);
		assertEquals(3, top.getChildCount());
		assertEquals("NEN 3103 Building part 1", text(top.getChildAt(0), R.id.title));
		// The tracked screen name carries the vakgebied title in quotes.
		assertTrue(StandIns.tracked("Nieuwe normen voor 'Construction'"));
	}

	@Test
	public void reopeningTheLauncherLoadsTheFirstPagesAgain() throws Exception {
		launcher = Robolectric.buildActivity(VakgebiedenActivity.class).setup().visible().get();
		// waitFor(() -> false) runs the looper for the full ten seconds, so every load of the
		// second launcher has finished before the tap.
		StandIns.waitFor(() -> false);
		ListView list = page(openConstruction(), 0);
		// Id 101 first and exactly five rows show that the first page was fetched again, not
		// extended with later pages.
		assertEquals(101, list.getItemIdAtPosition(0));
		assertEquals(5, list.getChildCount());
	}

	@Test
	public void scrollingToTheEndLoadsPagesUntilAnEmptyOne() throws Exception {
		NormenActivity activity = openConstruction();
		ListView list = page(activity, 0);

		// Calling the listener with SCROLL_STATE_IDLE directly acts as the user stopping at the
		// end, which asks for the next page.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Five rows plus two from the next page make 7. Item 5, the first new one, has id 106.
		assertTrue(StandIns.waitFor(() -> list.getAdapter().getCount() == 7));
		assertEquals(106, list.getItemIdAtPosition(5));

		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The second request returns an empty page. The count stays at 7, allNormenLoaded turns
		// true and no toast appears, since an empty page is not an error.
		assertTrue(StandIns.waitFor(() -> activity.content.allNormenLoaded));
		assertEquals(7, list.getAdapter().getCount());
		assertEquals(null, ShadowToast.getLatestToast());
	}

	@Test
	public void aFailedPageShowsTheErrorOnce() throws Exception {
		NormenActivity activity = openConstruction();
		ListView list = page(activity, 0);
		// Set only after the first page loaded, so just the next page request fails.
		System.setProperty("stand-in.down", "true");

		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(StandIns.waitFor(() -> ShadowToast.getLatestToast() != null));
		// Runs the full ten seconds so that a second toast, if there were one, would raise
		// shownToastCount above 1.
		StandIns.waitFor(() -> false);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.error_loadvakgebiedfeed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingANormMarksItSeenAndShowsItsDetails() throws Exception {
		NormenActivity activity = openConstruction();
		ListView list = page(activity, 0);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		// waitFor(() -> true) idles the main looper once and returns, enough for posted UI updates
		// to land.
		StandIns.waitFor(() -> true);
		// A tapped norm's title turns darker_gray, which is how a seen norm is shown.
		assertEquals(activity.getResources().getColor(android.R.color.darker_gray), ((TextView) list.getChildAt(0).findViewById(R.id.title)).getCurrentTextColor());

		Intent intent = shadowOf(activity).getNextStartedActivity();
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().visible().get();
		StandIns.waitFor(() -> true);
		assertEquals("NEN 1010 Electrical installations", text(detail.getWindow().getDecorView(), R.id.norm_title));
		assertEquals("Status: Current", text(detail.getWindow().getDecorView(), R.id.norm_status));
		TextView description = detail.findViewById(R.id.norm_description);
		// The description starts capped at five lines. Pressing the more button hides that button
		// and lifts the cap.
		assertEquals(5, description.getMaxLines());
		detail.findViewById(R.id.norm_more).performClick();
		assertEquals(View.GONE, detail.findViewById(R.id.norm_more).getVisibility());
		assertTrue(description.getMaxLines() > 5);

		detail.findViewById(R.id.norm_preview).performClick();
		// Preview and show each start a view intent whose data is the norm's address, both built
		// from id 101.
		assertEquals("https://www.norms.example/preview/101.pdf", shadowOf(detail).getNextStartedActivity().getDataString());
		detail.findViewById(R.id.norm_show).performClick();
		assertEquals("https://www.norms.example/norm/101", shadowOf(detail).getNextStartedActivity().getDataString());
		assertTrue(StandIns.tracked("Details voor norm 'NEN 1010 Electrical installations'"));

		// The second norm has no preview, commission or long description. Preview becomes
		// INVISIBLE, keeping its space, while commission and more become GONE.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().visible().get();
		StandIns.waitFor(() -> true);
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.norm_preview).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.norm_commission).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.norm_more).getVisibility());
	}

	@Test
	public void aSeenNormStaysSeenAfterARestart() throws Exception {
		ListView list = page(openConstruction(), 0);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

		// Calling setUp again resets the singletons as a new process would and starts a fresh
		// launcher. The grey title must therefore come from stored state.
		setUp();
		list = page(openConstruction(), 0);
		assertEquals(launcher.getResources().getColor(android.R.color.darker_gray), ((TextView) list.getChildAt(0).findViewById(R.id.title)).getCurrentTextColor());
		// The untapped second norm keeps the default primary_text_light colour.
		assertEquals(launcher.getResources().getColor(android.R.color.primary_text_light), ((TextView) list.getChildAt(1).findViewById(R.id.title)).getCurrentTextColor());
	}

	@Test
	public void infoShowsTheVersionAndFeedInfoAndOpensItsLinks() throws Exception {
		shadowOf(launcher).clickMenuItem(R.id.action_info);
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		WebView webView = info.findViewById(R.id.info_webview);
		// The info page is handed to the WebView as HTML data, so its text is read from the last
		// loadDataWithBaseURL call.
		String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Nieuwe normen 1.0"));
		assertTrue(html.contains("href=\"mailto:info@norms.example\""));
		assertTrue(StandIns.tracked("Info"));

		// A mailto link becomes a chooser that wraps a mail intent with the address in
		// EXTRA_EMAIL. Any other link opens as a view intent with the address as data.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:info@norms.example");
		Intent chooser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@norms.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.norms.example/");
		assertEquals("https://www.norms.example/", shadowOf(info).getNextStartedActivity().getDataString());
	}

	@Test
	public void infoWithoutAFeedShowsTheError() throws Exception {
		// After start drops DataManager and init makes a new one, no feed has been loaded when
		// InfoActivity is built directly, so error_loadinfopage is expected.
		StandIns.start();
		DataManager.init(launcher.getApplicationContext());
		Robolectric.buildActivity(InfoActivity.class).setup();
		assertEquals(launcher.getString(R.string.error_loadinfopage), ShadowToast.getTextOfLatestToast());
	}
}
