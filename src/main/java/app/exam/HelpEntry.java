/*
 * Serializable holder for one help text; the constructor's element argument is not kept.
 */
package app.exam;

import java.io.Serializable;

public class HelpEntry implements Serializable
	{
	private String text;

	public HelpEntry()
		{
		}

	public HelpEntry(String element,String text)
		{
		this.text=text;
		}

	public String getText()
		{
		return text;
		}
	}
