/*
 * One push message type with its enabled flag and badge number.
 */
package nl.zaldeto.nen.app.nieuwenormen.model;

public class PushMessageType
{
	public int messageType;
	public boolean enabled;
	public int badgeNumber;
}
