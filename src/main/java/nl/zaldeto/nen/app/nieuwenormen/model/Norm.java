/*
 * Plain data record for one norm: its text fields plus a numeric id.
 */
package nl.zaldeto.nen.app.nieuwenormen.model;

public class Norm
{
	public String previewUrl;
	public String title;
	public String link;
	public String subtitle;
	public String type;
	public String publicationDate;
	public String description;
	public String status;
	public String pages;
	public String commission;
	public int id;

	/**
	 * Held in memory only; transient keeps it out of the serialized form.
	 */
	public transient boolean seen;
}
