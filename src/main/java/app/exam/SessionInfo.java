package app.exam;

import java.io.Serializable;

/**
 * Holds one parsed answer. PoolParser puts the answer id in sessionId and its text in token.
 * active starts false.
 */
public class SessionInfo implements Serializable
	{
	public static String keyData="LICENSE_KEY_PART_PLACEHOLDER_2";
	String sessionId;
	String token;
	Boolean active=false;
	
	public String getSessionId()
		{
		return sessionId;
		}
	public void setActive(Boolean active)
	{
    this.active = active;
	}
	public void setSessionId(String sessionId)
		{
		this.sessionId = sessionId;
		}
	public Boolean getActive()
	{
	return active;
	}
	public void setToken(String token)
	{
	this.token=token;
	}
	public String getToken()
	{
	return token;
  }
	}
