/*
 * Feeds a ListView with norm rows. setData hands in the list, getCount, getItem and getItemId read
 * it, and getView fills each new or recycled row with an icon, a title and a subtitle. The title
 * is greyed once markAsSeen has flagged that norm. Without data the list reports zero rows.
 */
package nl.zaldeto.nen.app.nieuwenormen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nl.zaldeto.nen.app.nieuwenormen.R;
import nl.zaldeto.nen.app.nieuwenormen.model.Norm;

/** Adapter to handle ListView contents. */
public class NormenListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;

	private List<Norm> normen;
	/**
	 * Both colors are resolved once in the constructor, so getView only picks between two ints per
	 * row.
	 */
	private int colorNormal, colorSeen;


	public NormenListAdapter(Context context) {
		super();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		colorNormal = context.getResources().getColor(android.R.color.primary_text_light);
		colorSeen = context.getResources().getColor(android.R.color.darker_gray);
	}

	@Override
	public int getCount() {
		return normen != null ? normen.size() : 0;
	}

	@Override
	public Norm getItem(int position) {
		return normen != null ? normen.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The norm's own id becomes the row id. The list click handler can pass it on as the norm
		// to open. Before setData there are no rows, so zero is only a default.
		return normen != null ? normen.get(position).id : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item, parent, false);
		}

		// Recycled rows still carry the previous row's icon, color and texts, so each of them is
		// set again below on every call.
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon_push);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);

		Norm norm = normen.get(position);
		icon.setImageResource(norm.type.equals("publicatie") ? R.drawable.icon_publicatie : R.drawable.icon_norm);
		title.setTextColor(norm.seen ? colorSeen : colorNormal);
		title.setText(norm.title);
		subtitle.setText(norm.subtitle);

		return convertView;
	}

	/** Replaces the adapter dataset with the given content. */
	public void setData(List<Norm> content) {
		// Keeps the caller's list itself rather than a copy, so the seen flag set in markAsSeen
		// lands on the same Norm objects the caller holds.
		this.normen = content;
		notifyDataSetChanged();
	}

	/** Marks the given row as seen, so that color changes. */
	public void markAsSeen(int position) {
		Norm norm = normen.get(position);

		if (norm != null) {
			norm.seen = true;
			// The redraw is needed because the seen flag only shows through the title color chosen
			// in getView.
			notifyDataSetChanged();
		}
	}

}
