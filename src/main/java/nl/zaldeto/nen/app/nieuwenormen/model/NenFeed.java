/*
 * Wraps a top-level feed, whose content holds the vakgebieden.
 */
package nl.zaldeto.nen.app.nieuwenormen.model;

public class NenFeed
{
	public NenFeedContent content;
}
