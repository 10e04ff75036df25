/*
 * Describes one vakgebied by title, subtitle, a JSON link and an int array.
 */
package nl.zaldeto.nen.app.nieuwenormen.model;

public class Vakgebied
{
	public String title;
	public String subtitle;
	public String jsonLink;
	public int[] vakgebied;
}
