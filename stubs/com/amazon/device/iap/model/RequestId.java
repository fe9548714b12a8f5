// Stand-in for the Appstore's in-app purchasing API, which no registry serves: see README.md.
package com.amazon.device.iap.model;

public final class RequestId
{
	private static int last;
	private final String id = "request-" + ++last;

	@Override
	public String toString()
	{
		return id;
	}
}
