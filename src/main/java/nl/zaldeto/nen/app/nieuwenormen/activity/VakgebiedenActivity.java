/*
 * Launcher screen. It sets up the data and push managers, inflates its layout and records a
 * "Vakgebieden" screen view on every start. Its options menu opens InfoActivity from the info
 * item.
 */
package nl.zaldeto.nen.app.nieuwenormen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import nl.zaldeto.nen.app.nieuwenormen.DataManager;
import nl.zaldeto.nen.app.nieuwenormen.MyApplication;
import nl.zaldeto.nen.app.nieuwenormen.PushManager;
import nl.zaldeto.nen.app.nieuwenormen.R;

public class VakgebiedenActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The managers must exist before the list fragment in the layout asks for them.
		DataManager.init(getApplicationContext());
		PushManager.init(this);

		// super.onCreate restores saved fragments, so moving it above the two init calls would let
		// a restored fragment run before the managers exist.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vakgebieden);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Counted on every onStart, so coming back from another screen logs another view.
		MyApplication.trackScreenView("Vakgebieden");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.action_info:
				startActivity(new Intent(this, InfoActivity.class));
				handled = true;
				break;
			// Any other id goes to the superclass, and its answer decides whether the item counts
			// as handled.
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
}
