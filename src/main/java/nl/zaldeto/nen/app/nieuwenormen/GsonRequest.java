/*
 * Volley request that sends an optional object as a JSON POST body and turns the response into an
 * instance of the given class with Gson. With no data it is a GET. Priority is fixed at
 * construction, and the URL becomes the tag only for NORMAL priority, so callers can cancel
 * pending requests by URL.
 */
package nl.zaldeto.nen.app.nieuwenormen;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

public class GsonRequest<T> extends Request<T> {
	
	/**
	 * Resolves to "application/json; charset=utf-8".
	 */
	private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");

    private final Gson gson;
    private final Class<T> type;
    private final Response.Listener<T> listener;
    private Priority priority;
    private T data;

    /**
     * GET at normal priority with caching on.
     */
    public GsonRequest(String url, Class<T> type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(url, Priority.NORMAL, true, type, listener, errorListener);
    }
    
    public GsonRequest(String url, Priority priority, boolean shouldCache, Class<T> type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(url, priority, shouldCache, type, null, listener, errorListener);
    }
    
    public GsonRequest(String url, Priority priority, boolean shouldCache, Class<T> type, T data, Response.Listener<T> listener, Response.ErrorListener errorListener) {
    	super(data == null ? Method.GET : Method.POST, url, errorListener);
    	
    	// 5000 ms timeout and one retry; the backoff multiplier of 1 gives the retry the same
    	// timeout.
    	setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
    	// Requests of other priorities get no tag, so cancelAll(url) does not reach them.
    	if (priority == Priority.NORMAL)
    		setTag(url);
    	this.priority = priority;
    	setShouldCache(shouldCache);
    	
    	this.type = type;
    	this.data = data;
    	this.listener = listener;
    	GsonBuilder gsonBuilder = new GsonBuilder();
    	// Dates use a 24-hour "HH" field.
    	gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
        gson = gsonBuilder.create();
    }

    @Override
    protected void deliverResponse(T response) {
    	if (listener != null)
    		listener.onResponse(response);
    }
    
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response<T> result;
        try {
        	// Bytes are decoded with the charset that HttpHeaderParser reads from the response
        	// headers.
        	String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // When caching is on, the response's cache headers decide how long Volley keeps this
            // entry.
            result = Response.success(gson.fromJson(json, type), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
        	// Both failure kinds become a ParseError, which Volley passes to the error listener.
        	result = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
        	result = Response.error(new ParseError(e));
        }
        return result;
    }
    
    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }
    
    @Override
    public byte[] getBody() {
    	// Stays null for GET requests, and also when serialization throws, which is only logged.
    	byte[] body = null;
    	try {
    		if (data != null)
    			body = gson.toJson(data, type).getBytes("utf-8");
    	} catch (Exception e) {
    		Log.e("GsonRequest", "Failed to parse JSON post data: "+e.getLocalizedMessage());
    	}
		return body;
	}
    
    @Override
    public Priority getPriority() { return priority; }
}
