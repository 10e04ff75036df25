/*
 * Robolectric tests of the launcher list. They cover rows built from the feed, the Dutch feed
 * under an nl locale, and the error toast and empty text when the server is down. setUp resets the
 * shared singletons through StandIns, so each test starts as a new process would.
 */
package nl.zaldeto.nen.app.nieuwenormen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import nl.zaldeto.nen.app.nieuwenormen.activity.VakgebiedenActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Before
	public void setUp() throws Exception {
		StandIns.start();
	}

	@Test
	public void launcherShowsTheFeedAsHeaderAndRows() throws Exception {
		VakgebiedenActivity activity = Robolectric.buildActivity(VakgebiedenActivity.class).setup().visible().get();
		ListView list = activity.findViewById(android.R.id.list);
		// Four children: child 0 is a plain TextView header, and children 1 to 3 are vakgebied
		// rows.
		assertTrue(StandIns.waitFor(() -> list.getChildCount() == 4));

		assertEquals("New standards per area of expertise", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("Construction", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
		// Row 1 shows its subtitle, while row 2 hides it with GONE but still shows its next arrow.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.subtitle).getVisibility());
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.subtitle).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.icon_next).getVisibility());
		assertTrue(StandIns.tracked("Vakgebieden"));
	}

	@Test
	@Config(qualifiers = "nl")
	public void dutchLocaleLoadsTheDutchFeed() throws Exception {
		ListView list = Robolectric.buildActivity(VakgebiedenActivity.class).setup().visible().get().findViewById(android.R.id.list);
		assertTrue(StandIns.waitFor(() -> list.getChildCount() == 4));
		assertEquals("Bouw", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void unreachableFeedShowsTheErrorAndTheEmptyText() throws Exception {
		// Set before launching so that the very first feed request fails. StandIns.start clears it
		// for the next test.
		System.setProperty("stand-in.down", "true");
		VakgebiedenActivity activity = Robolectric.buildActivity(VakgebiedenActivity.class).setup().visible().get();
		assertTrue(StandIns.waitFor(() -> ShadowToast.getLatestToast() != null));
		assertEquals(activity.getString(R.string.error_loadnenfeed), ShadowToast.getTextOfLatestToast());
		ListView list = activity.findViewById(android.R.id.list);
		// The empty view may be attached only after loading ends, so the wait covers both its
		// existence and its being shown.
		assertTrue(StandIns.waitFor(() -> list.getEmptyView() != null && list.getEmptyView().isShown()));
		assertEquals(activity.getString(R.string.vakgebieden_empty), ((TextView) list.getEmptyView()).getText().toString());
	}
}
