/*
 * Builds the info screen by reading an HTML template from a raw resource and filling its
 * [[[version]]] and [[[info]]] placeholders. The version is the app name plus the version name,
 * and the info text comes from the cached NEN feed. The result is loaded into a WebView, and link
 * taps are sent outside it: mailto links open a mail chooser, all others an ACTION_VIEW intent. If
 * the template cannot be read or no feed is cached, only a toast is shown.
 */
package nl.zaldeto.nen.app.nieuwenormen.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nl.zaldeto.nen.app.nieuwenormen.DataManager;
import nl.zaldeto.nen.app.nieuwenormen.MyApplication;
import nl.zaldeto.nen.app.nieuwenormen.R;
import nl.zaldeto.nen.app.nieuwenormen.model.NenFeed;

public class InfoActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Read HTML template from the raw resource
		StringBuilder builder = new StringBuilder();
		// Stays null when reading fails, which leads to the warning toast below.
		String html = null;
		try {
			InputStream fis = getResources().openRawResource(R.raw.infotemplate);
			if (fis != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				String line;
				try {
					// readLine drops line terminators, so the lines are appended one directly
					// after another.
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
				} finally {
					// Closing the reader in finally also closes the wrapped resource stream when
					// reading throws.
					reader.close();
				}
				html = builder.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Get data from NEN feed
		NenFeed nenfeed = DataManager.getInstance().getNenFeed();

		// Load into WebView
		if (html != null && nenfeed != null) {
			// Retrieve version number (and fallback on error)
			String version = getString(R.string.app_name);
			// If the package info cannot be found, the version text is only the app name.
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version += " " + pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// no action
			}

			// Load info page
			WebView wv = (WebView) findViewById(R.id.info_webview);
			// The base URL lets relative references in the template resolve against the app's raw
			// resources.
			wv.loadDataWithBaseURL("file:///android_res/raw/", 
				html.replace("[[[version]]]", version).replace("[[[info]]]", nenfeed.content.info),
				"text/html",
				"UTF-8",
				null
			);

			// Handle clicks on links
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// substring(7) removes the seven characters of "mailto:", so only the address
					// is passed to the chooser.
					if (url.startsWith("mailto:")) {
						// Open mail intent
				        ShareCompat.IntentBuilder.from(InfoActivity.this)
				        	.setType("message/rfc822")
				        	.addEmailTo(url.substring(7))
				        	.startChooser();
					}
					else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						InfoActivity.this.startActivity(intent);
					}
					// Returning true keeps the WebView from loading the URL itself, for both
					// branches.
					return true;
				}
			});
		}
		else {
			// Show warning
			Toast.makeText(this, R.string.error_loadinfopage, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		MyApplication.trackScreenView("Info");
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
}
