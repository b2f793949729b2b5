package app.exam;

import java.io.Serializable;

/**
 * Holds one parsed answer: its id ("A" to "D") and its text.
 * active starts false.
 */
public class SessionInfo implements Serializable
	{
	public static String keyData="LICENSE_KEY_PART_PLACEHOLDER_2";
	String id;
	String text;
	Boolean active=false;
	
	public String getId()
		{
		return id;
		}
	public void setActive(Boolean active)
	{
    this.active = active;
	}
	public void setId(String id)
		{
		this.id = id;
		}
	public Boolean getActive()
	{
	return active;
	}
	public void setText(String text)
	{
	this.text=text;
	}
	public String getText()
	{
	return text;
  }
	}
