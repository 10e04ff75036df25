/*
 * Shows the vakgebieden list and lets the user choose push subscriptions for them. On creation it
 * listens for push status changes and loads the feed, attaching the adapter only once the feed
 * response arrives. The subscribe menu item switches the adapter into edit mode, where row clicks
 * toggle wanted subscriptions. Pressing it again saves them remotely while the list is hidden.
 * Outside edit mode a click clears the row's badge and opens NormenActivity for that vakgebied,
 * and onDestroyView undoes both registrations.
 */
package nl.zaldeto.nen.app.nieuwenormen.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Response;

import nl.zaldeto.nen.app.nieuwenormen.DataManager;
import nl.zaldeto.nen.app.nieuwenormen.PushManager;
import nl.zaldeto.nen.app.nieuwenormen.R;
import nl.zaldeto.nen.app.nieuwenormen.activity.NormenActivity;
import nl.zaldeto.nen.app.nieuwenormen.activity.VakgebiedenActivity;
import nl.zaldeto.nen.app.nieuwenormen.adapter.VakgebiedenListAdapter;
import nl.zaldeto.nen.app.nieuwenormen.model.NenFeedContent;

public class VakgebiedenListFragment extends ListFragment implements PushManager.OnStatusChangeListener {

	private VakgebiedenActivity activity;
	private VakgebiedenListAdapter adapter;

	/**
	 * Stays true from the save request until its callback, keeping the subscribe item disabled in
	 * the meantime.
	 */
	private boolean isSaving;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (VakgebiedenActivity) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter registers its refresh receiver with this activity, and onDestroyView
		// unregisters it with the same one.
		adapter = new VakgebiedenListAdapter(activity);

		setEmptyText(getResources().getString(R.string.vakgebieden_empty));
		setHasOptionsMenu(true);

		PushManager.getInstance().registerListener(this);

		DataManager.getInstance().loadNenFeed(new Response.Listener<NenFeedContent>() {

			@Override
			public void onResponse(NenFeedContent result) {
				// The adapter is attached only here, so the list shows its progress until the feed
				// responds. With a null result the adapter reports empty and the empty text
				// appears.
				setListAdapter(adapter);
				if(result != null) {
					adapter.setData(result.vakgebieden, result.subtitle);
				}
				// Re-runs onPrepareOptionsMenu, whose items are enabled only when the feed is
				// available.
				activity.supportInvalidateOptionsMenu();
			}

		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		PushManager.getInstance().unregisterListener(this);
		adapter.unregisterRefreshReceiver(activity);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		boolean available = DataManager.getInstance().getNenFeed() != null;

		MenuItem subscribe = menu.findItem(R.id.action_subscribe);
		subscribe.setTitle(adapter.isEditing() ? R.string.action_save : R.string.action_subscribe);
		subscribe.setEnabled(!isSaving && available);

		MenuItem info = menu.findItem(R.id.action_info);
		info.setEnabled(available);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.action_subscribe:
			if (PushManager.getInstance().ensurePush(activity, true)) {
				// save if leaving edit mode
				if (adapter.isEditing()) {
					// Saving runs before the toggle below, while isEditing is still true.
					isSaving = true;
					setListShown(false);

					adapter.saveWantedNotifications(new Response.Listener<Boolean>() {
						@Override
						public void onResponse(Boolean success) {
							// The check skips showing the list once the view has been destroyed
							// before the callback arrives.
							if (getView() != null)
								setListShown(true);

							isSaving = false;
							activity.supportInvalidateOptionsMenu();

							if (!success) {
								Toast.makeText(activity, R.string.error_savesubscriptions, Toast.LENGTH_LONG).show();
							}
						}
					});
				}

				// toggle edit mode
				adapter.setEditing(!adapter.isEditing());
				// Refreshes the item title to match the new mode.
				activity.supportInvalidateOptionsMenu();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** Processes a click on an item. */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// check that we're not clicking a non-List Item
		if (position > 0 && position <= adapter.getCount()) {
			// in edit mode we toggle the checkbox for push notifications
			if (adapter.isEditing()) {
				// getItemId skips the header row, so position 3 gives the first id of the third
				// vakgebied.
				int vakgebiedId = (int) adapter.getItemId(position);

				ToggleButton toggle = (ToggleButton) v.findViewById(R.id.toggle_notifications);
				// The new state goes straight onto the clicked row's toggle. A later redraw reads
				// the same value from the adapter.
				toggle.setChecked(adapter.toggleWantedNotification(vakgebiedId));

			} else {
				// clear badge count and start new activity
				if (PushManager.getInstance().markVakgebiedAsSeen((int) id)) {
					// The list is redrawn only when a change is reported, so that the badge
					// disappears.
					adapter.notifyDataSetChanged();
				}

				Intent intent = new Intent(activity, NormenActivity.class);
				intent.putExtra("nl.zaldeto.nen.app.nieuwenormen.VAKGEBIED_ID", (int) id);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onPushStatusChange() {
		// Replaces the adapter's local copy with fresh subscriptions, which discards any toggles
		// not yet saved.
		adapter.updateWantedNotifications();
	}

}
