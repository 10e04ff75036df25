/*
 * Process-wide hub that fetches the NEN overview feed and each area's feed with Volley, parses
 * them through GsonRequest, and caches areas, feeds and norms in sparse maps keyed by integer id.
 * The overview load must come first, because its response fills the per-area URL map, and
 * loadVakgebiedFeed returns without doing anything for an id that has no URL. An area response
 * either creates the cached feed or appends a further page to it. Every loaded norm passes through
 * parseNormen, which reads its seen flag from NormenDatabase, and markNormAsSeen writes that flag
 * back.
 */
package nl.zaldeto.nen.app.nieuwenormen;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.List;
import java.util.Locale;

import nl.zaldeto.nen.app.nieuwenormen.model.NenFeed;
import nl.zaldeto.nen.app.nieuwenormen.model.NenFeedContent;
import nl.zaldeto.nen.app.nieuwenormen.model.Norm;
import nl.zaldeto.nen.app.nieuwenormen.model.Vakgebied;
import nl.zaldeto.nen.app.nieuwenormen.model.VakgebiedFeed;
import nl.zaldeto.nen.app.nieuwenormen.model.VakgebiedFeedContent;

public class DataManager {
	
	/**
	 * Null until init is first called, so getInstance returns null before that.
	 */
	private static DataManager instance;
	
	private final Context context;
	private final RequestQueue requestQueue;
	private final NormenDatabase normenDatabase;
	/**
	 * True when the default locale's language is "nl"; it picks the Dutch or English feed path.
	 */
	private boolean isDutch;
	private NenFeed nenFeed;
	/**
	 * Area titles by area id. Unlike the URL and feed maps, this map is not replaced on reload, so
	 * entries from an earlier overview feed stay.
	 */
	private SparseArray<String> vakgebiedNames;
	private SparseArray<String> vakgebiedFeedUrls;
	private SparseArray<VakgebiedFeed> vakgebiedFeeds;
	/**
	 * Every norm loaded from any area feed, by norm id; a later norm with the same id replaces the
	 * earlier entry.
	 */
	private SparseArray<Norm> normen;
	/**
	 * Limits area-load failures to one toast until an immediate load or a new overview feed clears
	 * it.
	 */
	private boolean vakgebiedLoadErrorShown;
	
	public static DataManager getInstance() { return instance; }
	
	/**
	 * Only the first call builds the instance and keeps its Context; later calls just recompute
	 * isDutch from the current locale.
	 */
	public static DataManager init(Context c) {
		if (instance == null)
			instance = new DataManager(c);
		else
			instance.isDutch = Locale.getDefault().getLanguage().equalsIgnoreCase("nl");
			
		return instance;
	}
	
	private DataManager(Context c) {
		context = c;
		requestQueue = Volley.newRequestQueue(context);
		normenDatabase = new NormenDatabase(context);
		isDutch = Locale.getDefault().getLanguage().equalsIgnoreCase("nl");
		vakgebiedNames = new SparseArray<String>();
		vakgebiedFeedUrls = new SparseArray<String>();
		vakgebiedFeeds = new SparseArray<VakgebiedFeed>();
		normen = new SparseArray<Norm>();
	}
	
	public NenFeed getNenFeed() { return nenFeed; }
	public String getVakgebiedName(int vakgebiedId) { return vakgebiedNames.get(vakgebiedId); }
	public VakgebiedFeed getVakgebiedFeed(int vakgebiedId) { return vakgebiedFeeds.get(vakgebiedId); }
	public Norm getNorm(int id) { return normen.get(id); }
	
	public void loadNenFeed(final Response.Listener<NenFeedContent> listener) {
		// The base URL can be overridden with the "feed.server.url" system property, and the path
		// depends on isDutch.
		requestQueue.add(new GsonRequest<NenFeed>(
			System.getProperty("feed.server.url", "https://www.norms.example/") + (isDutch ? "app/vakgebieden.htm?channel=json" : "appenglish/areas-of-expertise.htm?channel=json"),
			NenFeed.class,
			new Response.Listener<NenFeed>() {
				@Override
				public void onResponse(final NenFeed nenFeed) {
					DataManager.this.nenFeed = nenFeed;
					// A null result stops here, and the listener is not called.
					if (DataManager.this.nenFeed == null) return;
					vakgebiedFeedUrls = new SparseArray<String>(DataManager.this.nenFeed.content.vakgebieden.size());
					// Replaced before the loads below, so each one asks for the first page and its
					// response takes the "new feed" branch.
					vakgebiedFeeds = new SparseArray<VakgebiedFeed>(DataManager.this.nenFeed.content.vakgebieden.size());
					vakgebiedLoadErrorShown = false;
					for (Vakgebied vakgebied : DataManager.this.nenFeed.content.vakgebieden) {
						// The area id is the first element of the vakgebied array.
						int id = vakgebied.vakgebied[0];
						vakgebiedNames.put(id, vakgebied.title);
						vakgebiedFeedUrls.put(id, vakgebied.jsonLink);
						// Started without a listener, so these first pages only fill the cache.
						loadVakgebiedFeed(id, null);
					}
					// Called right after the area loads are queued, before any of them has
					// answered.
					listener.onResponse(nenFeed.content);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("DataManager", "Failed to get NEN feed: "+error.getLocalizedMessage());
					Toast.makeText(context, R.string.error_loadnenfeed, Toast.LENGTH_LONG).show();
					// A failure reaches the listener as null content.
					listener.onResponse(null);
				}
			})
		);
	}
	
	public void loadVakgebiedFeed(final int vakgebiedId, final Response.Listener<VakgebiedFeedContent> listener) {
		loadVakgebiedFeed(vakgebiedId, listener, false, -1);
	}
	
	/**
	 * offsetMode 0 pages the normen list and 1 pages the popular list. With -1 and no cached feed,
	 * the first page is requested; with -1 and a cached feed, the offset comes from the popular
	 * count and the page is appended to both lists. Example: a cached feed holding 20 normen with
	 * offsetMode 0 gets "&offset=20" added to its URL.
	 */
	public void loadVakgebiedFeed(final int vakgebiedId, final Response.Listener<VakgebiedFeedContent> listener, final boolean immediate, final int offsetMode) {
		String url = vakgebiedFeedUrls.get(vakgebiedId);
		if (url == null) return;
		
		VakgebiedFeed vakgebied = getVakgebiedFeed(vakgebiedId);
		if (vakgebied != null)
			url += "&offset="+(offsetMode == 0 ? vakgebied.content.normen.size() : vakgebied.content.popular.size());
		
		// An immediate load cancels queued requests tagged with this exact URL. GsonRequest tags
		// only normal-priority requests, so a pending background request for the same page is
		// dropped in favour of this one.
		if (immediate) {
			requestQueue.cancelAll(url);
			vakgebiedLoadErrorShown = false;
		}
		
		requestQueue.add(new GsonRequest<VakgebiedFeed>(
			url,
			immediate ? Request.Priority.IMMEDIATE : Request.Priority.NORMAL,
			true,
			VakgebiedFeed.class,
			new Response.Listener<VakgebiedFeed>() {
				@Override
				public void onResponse(VakgebiedFeed vakgebiedFeed) {
					// A cached feed means this response is a further page: an empty list marks
					// that list as complete, otherwise its norms are indexed and appended.
					VakgebiedFeed feed = vakgebiedFeeds.get(vakgebiedId);
					if (feed != null) {
						if (offsetMode == 0 || offsetMode == -1) {
							if (vakgebiedFeed.content.normen.size() == 0)
								feed.content.allNormenLoaded = true;
							else {
								parseNormen(vakgebiedFeed.content.normen);
								feed.content.normen.addAll(vakgebiedFeed.content.normen);
							}
						}
						
						if (offsetMode == 1 || offsetMode == -1) {
							if (vakgebiedFeed.content.popular.size() == 0)
								feed.content.allPopularLoaded = true;
							else {
								parseNormen(vakgebiedFeed.content.popular);
								feed.content.popular.addAll(vakgebiedFeed.content.popular);
							}
						}
					} else {
						// There is no cached feed yet, so this response becomes the cached feed
						// for the area.
						parseNormen(vakgebiedFeed.content.normen);
						parseNormen(vakgebiedFeed.content.popular);
						vakgebiedFeeds.put(vakgebiedId, vakgebiedFeed);
						feed = vakgebiedFeed;
					}
					// The listener receives the whole accumulated content, not just the page that
					// was fetched.
					if (listener != null)
						listener.onResponse(feed.content);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("DataManager", "Failed to get Vakgebied feed: "+error.getLocalizedMessage());
					if (!vakgebiedLoadErrorShown) {
						Toast.makeText(context, R.string.error_loadvakgebiedfeed, Toast.LENGTH_LONG).show();
						vakgebiedLoadErrorShown = true;
					}
				}
			})
		);
	}
	
	/**
	 * Indexes the norms by id, then lets the database set seen on those already stored.
	 */
	private void parseNormen(List<Norm> normen) {
		for (Norm norm : normen)
			this.normen.put(norm.id, norm);
		normenDatabase.checkSeenForNormen(normen);
	}
	
	/**
	 * Ids missing from the loaded-norm map are ignored, so nothing is written for a norm that was
	 * never loaded.
	 */
	public void markNormAsSeen(int id) {
		Norm norm = normen.get(id);
		if (norm != null) {
			norm.seen = true;
			normenDatabase.markNormAsSeen(id);
		}
	}

}
