/*
 * Groups project, device and language values with a list of PushMessageType entries.
 */
package nl.zaldeto.nen.app.nieuwenormen.model;

import java.util.List;

public class PushSettings
{
	public String projectId;
	public String deviceId;
	public String deviceType;
	public String language;
	public List<PushMessageType> messageTypes;
}
