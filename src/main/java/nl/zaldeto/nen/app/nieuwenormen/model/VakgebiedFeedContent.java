/*
 * Holds two Norm lists, normen and popular.
 */
package nl.zaldeto.nen.app.nieuwenormen.model;

import java.util.List;

public class VakgebiedFeedContent
{
	public List<Norm> normen;
	public List<Norm> popular;

	/**
	 * One in-memory flag per list; transient keeps both out of serialized form.
	 */
	public transient boolean allNormenLoaded;
	public transient boolean allPopularLoaded;
}
