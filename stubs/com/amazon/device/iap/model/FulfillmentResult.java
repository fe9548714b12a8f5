// Stand-in for the Appstore's in-app purchasing API, which no registry serves: see README.md.
package com.amazon.device.iap.model;

public enum FulfillmentResult
{
	/**
	 * Only FULFILLED here; the SDK also has UNAVAILABLE.
	 */
	FULFILLED
}
