/*
 * Wraps a vakgebied feed, whose content carries the normen and popular lists.
 */
package nl.zaldeto.nen.app.nieuwenormen.model;

public class VakgebiedFeed
{
	public VakgebiedFeedContent content;
}
