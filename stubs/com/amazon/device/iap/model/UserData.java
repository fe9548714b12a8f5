// Stand-in for the Appstore's in-app purchasing API, which no registry serves: see README.md.
package com.amazon.device.iap.model;

/**
 * Holds only the user id, unlike the Appstore class, which also gives the user's marketplace.
 */
public final class UserData
{
	private final String userId;

	public UserData(String userId)
	{
		this.userId = userId;
	}

	public String getUserId()
	{
		return userId;
	}
}
