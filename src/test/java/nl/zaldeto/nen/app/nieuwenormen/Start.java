/*
 * Has no assertions: the waits are unchecked. A failed load or a registration that never finishes
 * shows up only as a toast line or as the empty text in the printout.
 */
package nl.zaldeto.nen.app.nieuwenormen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import nl.zaldeto.nen.app.nieuwenormen.activity.VakgebiedenActivity;

/**
 * The start, no test: Robolectric is the app's host here. Brings up the stand-in server and Play
 * services, launches the launcher, prints what its screen shows and saves it as target/launcher.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		StandIns.start();
		StandIns.installPlayServices();
		VakgebiedenActivity activity = Robolectric.buildActivity(VakgebiedenActivity.class).setup().visible().get();
		ListView list = activity.findViewById(android.R.id.list);
		// The result is ignored. If the adapter or push never becomes ready, the run goes on after
		// ten seconds and prints whatever is there.
		StandIns.waitFor(() -> list.getAdapter() != null && PushManager.getInstance().isReady());
		StandIns.waitFor(() -> false);  // lets the remaining loads settle

		System.out.println("== " + activity.getSupportActionBar().getTitle());
		if (ShadowToast.getLatestToast() != null)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		// A null or empty adapter means no rows came, so the empty view's text is printed in their
		// place.
		if (list.getAdapter() == null || list.getAdapter().isEmpty())
			System.out.println(((TextView) activity.findViewById(android.R.id.empty)).getText());
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println(texts(list.getChildAt(i)));

		View screen = activity.getWindow().getDecorView();
		// Sized to the decor view, which gets real dimensions from the fixed screen qualifiers. A
		// width or height of 0 would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
			// The quality value 100 is ignored for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static String texts(View view) {
		// An INVISIBLE or GONE text view adds an empty string, so only visible text is printed,
		// each piece in brackets.
		if (view instanceof TextView)
			return view.getVisibility() == View.VISIBLE ? "[" + ((TextView) view).getText() + "]" : "";
		StringBuilder texts = new StringBuilder();
		// Children are visited depth-first in layout order, and their bracketed texts are joined
		// into one line per row.
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
		return texts.toString();
	}
}
