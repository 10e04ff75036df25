/*
 * Shows the details of one norm, looked up through DataManager by the id in the intent, and fills
 * each field through setText so that empty fields disappear. When the description is non-empty and
 * the first layout pass finds six or more lines, it is held to five lines and a More button is
 * shown. Tapping More sets showFull and hides the button. The preview and show buttons open the
 * norm's URLs with an ACTION_VIEW intent, and each start is reported through
 * MyApplication.trackScreenView.
 */
package nl.zaldeto.nen.app.nieuwenormen.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import nl.zaldeto.nen.app.nieuwenormen.DataManager;
import nl.zaldeto.nen.app.nieuwenormen.MyApplication;
import nl.zaldeto.nen.app.nieuwenormen.R;
import nl.zaldeto.nen.app.nieuwenormen.model.Norm;

public class DetailActivity extends ActionBarActivity {
	private Norm norm;
	/**
	 * Starts false for each new activity, and once true it stays true, because every later check
	 * ORs with it.
	 */
	private boolean showFull;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		TextView tv;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Retrieve norm
        int normId = getIntent().getIntExtra("nl.zaldeto.nen.app.nieuwenormen.NORM_ID", 0);
        // An intent without the extra looks up id 0.
        norm = DataManager.getInstance().getNorm(normId);

		// Set initial showFull based on length of description
		showFull = (norm.description == null || norm.description.length() == 0 || showFull);

		// Set views
		setText(R.id.norm_title, norm.title, 0);
		setText(R.id.norm_subtitle, norm.subtitle, 0);
		setText(R.id.norm_publicationdate, norm.publicationDate, R.string.format_publicationdate);
		setText(R.id.norm_description, norm.description, R.string.format_description);
		setText(R.id.norm_status, norm.status, R.string.format_status);
		setText(R.id.norm_pages, norm.pages, R.string.format_pages);
		setText(R.id.norm_commission, norm.commission, R.string.format_commission);

		// Check description height to enable/disable More button
		ViewTreeObserver vto = findViewById(R.id.norm_description).getViewTreeObserver();
		// The line count of the description is only known after layout, so the decision to shorten
		// it waits for the first global layout pass.
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				// removeOnGlobalLayoutListener exists from Jelly Bean on, so the version check
				// sends older devices to the older method name.
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					// Count lines
					TextView tv = (TextView) findViewById(R.id.norm_description);
					// The listener removes itself and so runs once. For example, an 8-line
					// description is limited to 5 lines and shows More, while a 4-line one sets
					// showFull and hides the button.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}

					// Re-check if the height should be shortened
					showFull = (tv.getLineCount() < 6 || showFull);

					// Set description height
					tv.setMaxLines(showFull ? android.R.attr.maxLines : 5);

					// Show or hide More button
					findViewById(R.id.norm_more).setVisibility(showFull ? View.GONE : View.VISIBLE);
				}
			});
		}

		// More button - visibility is rechecked by the global layout observer
		tv = (TextView) findViewById(R.id.norm_more);
		tv.setVisibility(showFull ? View.GONE : View.VISIBLE);
		// The click handler is attached only when the description may need expanding, so an empty
		// description leaves the button hidden and without a handler.
		if (showFull == false) {
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Expand description and hide button
					showFull = true;
					TextView tv = (TextView) findViewById(R.id.norm_description);
					tv.setMaxLines(android.R.attr.maxLines);
					v.setVisibility(View.GONE);
					tv.invalidate();
				}
			});
		}

		// Preview button
		View previewButton = findViewById(R.id.norm_preview);
		previewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication.trackScreenView(String.format("Preview '%s'", norm.previewUrl));
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(norm.previewUrl));
				startActivity(i);
			}
		});
		// INVISIBLE rather than GONE keeps the button's space in the layout when there is no
		// preview URL.
		previewButton.setVisibility(
			(norm.previewUrl != null && norm.previewUrl.length() != 0) ? View.VISIBLE : View.INVISIBLE
		);

		// Show button
		findViewById(R.id.norm_show).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(norm.link));
				startActivity(i);
			}
		});

		// Show the details now that all views are set
		findViewById(R.id.norm_detail).setVisibility(View.VISIBLE);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning to this screen from the opened browser reports the
		// view again.
		MyApplication.trackScreenView(String.format("Details voor norm '%s'", norm.title));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// The Up button just finishes this activity, which returns to whatever screen started
			// it.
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

	/**
	 * Set a text element with proper clickable hyperlinks.
	 * @param id identifier of the text element.
	 * @param text HTML snippet which needs to be inserted.
	 * @param formatId identifier of the formatting string.
	 */
	private void setText(int id, String text, int formatId) {
		TextView tv = (TextView) findViewById(id);
		if (text != null && text.length() > 0) {
			// A formatId of 0 uses the text as it is; otherwise the text fills the format resource
			// first. The result is parsed as HTML so that links become spans, which
			// LinkMovementMethod makes tappable.
			tv.setText(Html.fromHtml((formatId > 0) ? String.format(getResources().getString(formatId), text) : text));
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setVisibility(View.VISIBLE);
		}
		else {
			// Null or empty text hides the view completely, so no empty label or bare format
			// string remains.
			tv.setVisibility(View.GONE);
		}
	}
}
