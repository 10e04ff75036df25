/*
 * Holds a feed's info text, its subtitle and its list of Vakgebied entries.
 */
package nl.zaldeto.nen.app.nieuwenormen.model;

import java.util.List;

public class NenFeedContent
{
	public String info;
	public String subtitle;
	public List<Vakgebied> vakgebieden;
}
