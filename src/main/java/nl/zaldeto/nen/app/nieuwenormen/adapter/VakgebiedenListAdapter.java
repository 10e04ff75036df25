package nl.zaldeto.nen.app.nieuwenormen.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Response;

import java.util.List;

import nl.zaldeto.nen.app.nieuwenormen.PushManager;
import nl.zaldeto.nen.app.nieuwenormen.R;
import nl.zaldeto.nen.app.nieuwenormen.model.Vakgebied;

/**
 * Adapter to handle ListView contents.
 * <p>
 * Also contains some logic to handle update and save of push notification
 * options.
 */
public class VakgebiedenListAdapter extends BaseAdapter {

	private PushManager pushManager;

	/** Stores the push subscriptions for as long as they are not saved. */
	private SparseIntArray wantedNotifications;

	/** Reloads the push subscriptions on a refresh broadcast while the list exists. */
	private final BroadcastReceiver refreshReceiver;

	private boolean editing;

	private final LayoutInflater inflater;

	private List<Vakgebied> vakgebieden;
	private String subtitle;

	public VakgebiedenListAdapter(Context context) {
		super();

		pushManager = PushManager.getInstance();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		updateWantedNotifications();

		// trigger reload of push subscriptions on a refresh broadcast
		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				pushManager.retrieveActiveSubscriptions();
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, new IntentFilter("refreshPush"));
	}

	/** Stops the reload on refresh broadcasts, once the list is gone. */
	public void unregisterRefreshReceiver(Context context) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
	}

	@Override
	public int getCount() {
		// One extra row for the header at position 0, so the count is at least 1 even before data
		// arrives.
		return vakgebieden != null ? vakgebieden.size() + 1 : 1;
	}

	@Override
	public boolean isEmpty() {
		// The header row alone does not count, so the list shows its empty text without vakgebieden.
		return vakgebieden == null || vakgebieden.isEmpty();
	}

	@Override
	public Vakgebied getItem(int position) {
		if (vakgebieden != null && position > 0) {
			// Data positions are shifted by one because position 0 is the header.
			return vakgebieden.get(position - 1);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The first element of the vakgebied array is the id used for the row id, subscriptions
		// and badge counts.
		return vakgebieden != null && position > 0 ? vakgebieden.get(position - 1).vakgebied[0] : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// The header row is not clickable.
		return position > 0;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep the header and the list rows from being recycled into each other.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			if (convertView == null) {
				// A recycled view is reused as is; getItemViewType ensures it is a header layout.
				convertView = inflater.inflate(R.layout.main_header, parent, false);
			}

			TextView feedSubtitle = (TextView) convertView.findViewById(R.id.feed_subtitle);
			// A null subtitle leaves whatever text the header layout or recycled view already
			// shows.
			if (subtitle != null) {
				feedSubtitle.setText(subtitle);
			}

		} else if (position > 0 && position <= vakgebieden.size()) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item, parent, false);
			}

			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			Vakgebied vakgebied = vakgebieden.get(position - 1);
			title.setText(vakgebied.title);
			subtitle.setText(vakgebied.subtitle);
			// An empty subtitle hides the line; a null subtitle stays visible.
			subtitle.setVisibility("".equals(vakgebied.subtitle) ? View.GONE : View.VISIBLE);

			// Badge counts are only read for subscribed channels; others show no badge.
			final boolean isSubscribed = pushManager.hasSubscription(vakgebied.vakgebied[0]);
			final int numPushes = isSubscribed ? pushManager.getBadgeCount(vakgebied.vakgebied[0]) : 0;

			ImageView icon = (ImageView) convertView.findViewById(R.id.icon_push);
			icon.setImageResource(isSubscribed ? R.drawable.ic_action_important : R.drawable.ic_action_not_important);

			TextView badge = (TextView) convertView.findViewById(R.id.badge);
			// Badges are hidden in edit mode, where the toggle takes their place.
			if (editing || numPushes <= 0) {
				badge.setVisibility(View.GONE);
			} else {
				badge.setText(Integer.toString(numPushes));
				badge.setVisibility(View.VISIBLE);
			}

			convertView.findViewById(R.id.icon_next).setVisibility(editing ? View.GONE : View.VISIBLE);

			ToggleButton toggle = (ToggleButton) convertView.findViewById(R.id.toggle_notifications);
			if (editing) {
				// A key counts as wanted when its value is above -1; missing keys read as -1, so
				// they are unchecked.
				toggle.setChecked(wantedNotifications.get(vakgebied.vakgebied[0], -1) > -1);
			}
			// INVISIBLE rather than GONE keeps the row layout the same width in both modes.
			toggle.setVisibility(editing ? View.VISIBLE : View.INVISIBLE);
		}

		return convertView;
	}

	/** Returns true if the list is in edit mode, where titles are clickable checkboxes. */
	public boolean isEditing() {
		return editing;
	}

	/** Toggles the edit mode of the list, where titles are clickable checkboxes. */
	public void setEditing(Boolean editing) {
		this.editing = editing;
		notifyDataSetChanged();
	}

	/**
	 * Toggles the push notification for the specified id internally, then
	 * returns the new value.
	 */
	public boolean toggleWantedNotification(int vakgebiedId) {
		boolean isSet = wantedNotifications.get(vakgebiedId, -1) > -1;
		// Unwanting stores -1 instead of deleting the key, so the saved array may hold -1 entries.
		wantedNotifications.put(vakgebiedId, isSet ? -1 : 0);
		return !isSet;
	}

	/**
	 * Refreshes the copy of the push manager's subscriptions info that is
	 * stored in this adapter.
	 */
	public void updateWantedNotifications() {
		// Until the push manager is ready an empty map is used, and onPushStatusChange replaces it
		// later.
		if (pushManager.isReady()) {
			wantedNotifications = pushManager.copySubscriptions();
			notifyDataSetChanged();
		} else {
			wantedNotifications = new SparseIntArray();
		}
	}

	/** Persists the adapter's local listing of subscribed channels to remote. */
	public void saveWantedNotifications(Response.Listener<Boolean> callback) {
		pushManager.saveSubscriptions(wantedNotifications, callback);
	}

	/** Replaces the adapter dataset with the given content. */
	public void setData(List<Vakgebied> vakgebieden, String subtitle) {
		this.vakgebieden = vakgebieden;
		this.subtitle = subtitle;
		notifyDataSetChanged();
	}

}
