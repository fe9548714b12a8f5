/*
 * Bridges the host runtime's action, condition and expression calls to the store SDK's
 * PurchasingService for user-id, product-data, purchase and purchase-history requests. Each send
 * records the returned request id in this instance's requestIds and in the static
 * instanceRequestLookup, so the single shared Skn3Observer can route the asynchronous callback
 * back to the instance that asked. The matching on* handler copies the response into the last*
 * fields, removes the request and raises a condition event. Expressions then read those fields by
 * index until the next response of the same kind overwrites them. Purchase results are held in
 * queuedEvent and fired on the next handleRunObject, while other results fire immediately.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one set of results per request kind, so a response of a kind replaces everything an
 * earlier response of that kind left behind.
 */
public class CRunInAppPurchases extends CRunExtension
{
	/**
	 * Action ids as passed to action(); each maps to one send, build-list edit or paging call.
	 */
	public static final int	 ACTION_USER_ID_REQUEST					   = 0;
	public static final int	 ACTION_ITEM_DATA_REQUEST_ADD			   = 1;
	public static final int	 ACTION_ITEM_DATA_REQUEST_REMOVE		   = 2;
	public static final int	 ACTION_ITEM_DATA_REQUEST_CLEAR			   = 3;
	public static final int	 ACTION_ITEM_DATA_REQUEST				   = 4;
	public static final int	 ACTION_PURCHASE_REQUEST				   = 5;
	public static final int	 ACTION_TRANSACTION_REQUEST_FIRST		   = 6;
	public static final int	 ACTION_TRANSACTION_REQUEST_NEXT		   = 7;

	/**
	 * Condition ids double as event codes passed to ho.generateEvent, and the two SDK ids are also
	 * the values stored in mode.
	 */
	public static final int	 CONDITION_USER_ID_REQUEST_SUCCEEDED	   = 0;
	public static final int	 CONDITION_USER_ID_REQUEST_FAILED		   = 1;
	public static final int	 CONDITION_ITEM_DATA_REQUEST_SUCCEEDED	   = 2;
	public static final int	 CONDITION_ITEM_DATA_REQUEST_FAILED		   = 3;
	public static final int	 CONDITION_PURCHASE_REQUEST_SUCCEEDED	   = 4;
	public static final int	 CONDITION_PURCHASE_REQUEST_FAILED		   = 5;
	public static final int	 CONDITION_PURCHASE_REQUEST_SKU_ALREADY_OWNED = 6;
	public static final int	 CONDITION_PURCHASE_REQUEST_INVALID_SKU	   = 7;
	public static final int	 CONDITION_TRANSACTION_REQUEST_SUCCEEDED   = 8;
	public static final int	 CONDITION_TRANSACTION_REQUEST_FAILED	   = 9;
	public static final int	 CONDITION_TRANSACTION_REQUEST_MORE_AVAILABLE = 10;
	public static final int	 CONDITION_SDK_LIVE						   = 11;
	public static final int	 CONDITION_SDK_SANDBOX					   = 12;

	/**
	 * Expression ids as passed to expression(); the per-item ones take a zero-based index
	 * parameter.
	 */
	public static final int	 EXPRESSION_REQUEST_ID					   = 0;
	public static final int	 EXPRESSION_USER_ID						   = 1;
	public static final int	 EXPRESSION_ITEM_TOTAL					   = 2;
	public static final int	 EXPRESSION_ITEM_DESCRIPTION			   = 3;
	public static final int	 EXPRESSION_ITEM_TYPE					   = 4;
	public static final int	 EXPRESSION_ITEM_PRICE					   = 5;
	public static final int	 EXPRESSION_ITEM_SKU					   = 6;
	public static final int	 EXPRESSION_ITEM_ICON					   = 7;
	public static final int	 EXPRESSION_ITEM_TITLE					   = 8;
	public static final int	 EXPRESSION_INVALID_SKU_TOTAL			   = 9;
	public static final int	 EXPRESSION_INVALID_SKU					   = 10;
	public static final int	 EXPRESSION_PURCHASE_SKU				   = 11;
	public static final int	 EXPRESSION_PURCHASE_TYPE				   = 12;
	public static final int	 EXPRESSION_PURCHASE_TOKEN				   = 13;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_START_TIMESTAMP = 14;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_START_DMY	  = 15;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_START_MDY	  = 16;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_START_SECONDS   = 17;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_START_MINUTES   = 18;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_START_HOURS	  = 19;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_START_DAY   = 20;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_START_MONTH = 21;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_START_YEAR  = 22;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_END_TIMESTAMP = 23;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_END_DMY	  = 24;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_END_MDY = 25;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_END_SECONDS = 26;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_END_MINUTES = 27;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_END_HOURS   = 28;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_END_DAY	  = 29;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_END_MONTH	  = 30;
	public static final int	 EXPRESSION_PURCHASE_SUBSCRIPTION_END_YEAR	  = 31;
	public static final int	 EXPRESSION_RECEIPT_TOTAL				   = 32;
	public static final int	 EXPRESSION_RECEIPT_SKU					   = 33;
	public static final int	 EXPRESSION_RECEIPT_TYPE				   = 34;
	public static final int	 EXPRESSION_RECEIPT_TOKEN				   = 35;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_START_TIMESTAMP = 36;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_START_DMY	  = 37;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_START_MDY	  = 38;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_START_SECONDS   = 39;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_START_MINUTES   = 40;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_START_HOURS	  = 41;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_START_DAY   = 42;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_START_MONTH = 43;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_START_YEAR  = 44;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_END_TIMESTAMP = 45;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_END_DMY	  = 46;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_END_MDY = 47;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_END_SECONDS = 48;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_END_MINUTES = 49;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_END_HOURS   = 50;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_END_DAY	  = 51;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_END_MONTH	  = 52;
	public static final int	 EXPRESSION_RECEIPT_SUBSCRIPTION_END_YEAR	  = 53;
	public static final int	 EXPRESSION_REVOKED_TOTAL				   = 54;
	public static final int	 EXPRESSION_REVOKED_SKU					   = 55;

	/**
	 * Shared by all instances so the one observer can find the owner of any request id; created in
	 * createRunObject, cleared and set to null in destroyRunObject, and recreated by the next
	 * createRunObject.
	 */
	public static HashMap<String, CRunInAppPurchases> instanceRequestLookup;
	/**
	 * Created and registered with PurchasingService only once, by the first createRunObject; it is
	 * static and never reset in this class, so later instances reuse it.
	 */
	public static Skn3Observer observer						   = null;
	/**
	 * Holds CONDITION_SDK_LIVE or CONDITION_SDK_SANDBOX once handleRunObject has run; its initial
	 * 0 matches neither, so both SDK conditions are false until then.
	 */
	public static int			mode							   = 0;
	/**
	 * Overwritten by successful user-id responses and by every purchase and purchase-updates
	 * response that reaches its handler.
	 */
	public static String		lastUserId						   = "";	// shared between all request instances

	// a single request sent to the store
	private class Skn3Request {
		/**
		 * Set true when a send goes out and false when the matching response arrives.
		 */
		public boolean   active = false;
		public String	 id = "";
		public String	 sku = "";
		/**
		 * Created lazily by addSku, so a request that never had a SKU added keeps it null and
		 * sendDataRequest treats that like an empty set.
		 */
		public HashSet<String> skus;


		/**
		 * The returned string is the SDK request id, used as the key in both lookup maps.
		 */
		public String sendUserIdRequest()
		{
			active = true;
			return PurchasingService.getUserData().toString();
		}


		/**
		 * Returns an empty string instead of a request id when there is nothing to ask for;
		 * sendDataRequest relies on that to raise the failure event at once.
		 */
		public String sendDataRequest()
		{
			// no items?
			if (skus == null || skus.isEmpty())
				return "";

			active = true;
			return PurchasingService.getProductData(skus).toString();
		}


		/**
		 * A HashSet, so adding the same SKU twice still asks for it once.
		 */
		public void addSku(String sku)
		{
			if (skus == null)
				skus = new HashSet<String>();
			skus.add(sku);
		}


		/**
		 * Removes only the first equal entry and stops; in a set there is at most one, so this
		 * leaves no copy behind.
		 */
		public void removeSku(String sku)
		{
			if (skus == null)
				return;
			for (String s : skus)
			{
				if (s.equals(sku))
				{
					skus.remove(sku);
					break;
				}
			}
		}


		/**
		 * Keeps the set object but empties it, so a following send returns an empty id.
		 */
		public void clearSkus()
		{
			if (skus == null)
				return;
			skus.clear();
		}


		/**
		 * Uses the sku field, so setSku must be called first; sendPurchaseRequest does that.
		 */
		public String sendPurchaseRequest()
		{
			active = true;
			return PurchasingService.purchase(sku).toString();
		}

		
		public void setSku(String sku)
		{
			this.sku = sku;
		}

		
		/**
		 * reset true asks for purchase updates from the start of the history; false continues from
		 * the point the SDK reached before.
		 */
		public String sendTransactionRequest(boolean reset)
		{
			return PurchasingService.getPurchaseUpdates(reset).toString();
		}
	}	  

	
	/**
	 * Returns null when the shared map has been dropped by destroyRunObject or when the id was
	 * never registered, and the observer then ignores the response.
	 */
	public static CRunInAppPurchases findInstanceFromRequestId(String requestId)
	{
		if (instanceRequestLookup == null)
		{
			return null;
		} else
		{
			return instanceRequestLookup.get(requestId);
		}
	}

	
	/**
	 * Returns null for ids this instance did not send, which makes every on* handler return
	 * without changing state.
	 */
	public Skn3Request getRequest(String id)
	{
		return requestIds.get(id);
	}

	
	/**
	 * Looks up the map again only when the id differs from the one cached last time; returns
	 * whether a request is held for it.
	 */
	public boolean selectRequest(String id)
	{
		if (id != this.currentRequestLastId)
		{
			this.currentRequestLastId = id;
			this.currentRequest = requestIds.get(id);
		}
		return this.currentRequest != null;
	}

	
	/**
	 * Called at the end of each handled response, after the results are stored and the event
	 * raised.
	 */
	public void removeRequest(String id)
	{
		requestIds.remove(id);
	}

	/**
	 * Keyed by the SDK request id string; an entry lives from the send until its response is
	 * handled.
	 */
	public HashMap<String, Skn3Request> requestIds = new HashMap<String, Skn3Request>();
	public String currentRequestLastId;
	public Skn3Request currentRequest;
	/**
	 * Collects SKUs across add, remove and clear actions until sendDataRequest hands it over to
	 * requestIds and sets it back to null.
	 */
	public Skn3Request buildRequest;  // used to build up item list
	
	/**
	 * Receives every store callback for the process and forwards each one, by request id, to the
	 * instance that sent it.
	 */
	public class Skn3Observer implements PurchasingListener {
		// used to notify of Item Data responses from Amazon
		@Override
		public void onProductDataResponse(ProductDataResponse response)
		{
			// The owner lookup uses the same toString() form of the request id that the send
			// methods stored.
			CRunInAppPurchases ext = findInstanceFromRequestId(response.getRequestId().toString());
			if (ext != null)
				ext.onItemDataResponse(response);
		}

		
		// used to notify of transaction responses from Amazon
		@Override
		public void onPurchaseResponse(PurchaseResponse response)
		{
			CRunInAppPurchases ext = findInstanceFromRequestId(response.getRequestId().toString());
			if (ext != null)
				ext.onPurchaseResponse(response);
		}


		// used to notify of purchase status updates
		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
		{
			CRunInAppPurchases ext = findInstanceFromRequestId(response.getRequestId().toString());
			if (ext != null)
				ext.onPurchaseUpdatesResponse(response);
		}


		// used to notify of GetUserId responses from Amazon
		@Override
		public void onUserDataResponse(UserDataResponse response)
		{
			CRunInAppPurchases ext = findInstanceFromRequestId(response.getRequestId().toString());
			if (ext != null)
				ext.onGetUserIdResponse(response);
		}


		/**
		 * Called every frame from handleRunObject rather than by the SDK, so mode always follows
		 * the current IS_SANDBOX_MODE flag.
		 */
		public void onSdkAvailable()
		{
			if (PurchasingService.IS_SANDBOX_MODE)
				mode = CONDITION_SDK_SANDBOX;
			else
				mode = CONDITION_SDK_LIVE;
		}
	}


	/**
	 * Id of the most recent send or handled response; a data request with no SKUs sets it to an
	 * empty string.
	 */
	public String			  lastRequestId = "";
	public int				  lastItemsTotal = 0;
	/**
	 * Filled in the map's iteration order, so an index need not match the order the SKUs were
	 * added.
	 */
	public Product []		  lastItems;
	public int				  lastInvalidSkusTotal = 0;
	public String []		  lastInvalidSkus;
	public String			  lastPurchaseSku = "";
	public String			  lastPurchaseType = "";
	public String			  lastPurchaseToken = "";
	public Date			   lastPurchaseSubscriptionStart;
	public Date			   lastPurchaseSubscriptionEnd;
	/**
	 * Only the purchase handler sets it; the two specific purchase conditions compare against it.
	 */
	public int				lastPurchaseError = -1;	  // CONDITION_PURCHASE_REQUEST_SKU_ALREADY_OWNED or CONDITION_PURCHASE_REQUEST_INVALID_SKU, else -1

	public int				  lastTransactionReceiptsTotal = 0;
	/**
	 * Holds only the latest page; a next-page request clears it before sending.
	 */
	public Receipt []		lastTransactionReceipts;
	public int				  lastTransactionRevokedTotal = 0;
	/**
	 * Sized to the page's receipt count but filled only in its first lastTransactionRevokedTotal
	 * slots.
	 */
	public String []		  lastTransactionRevoked;
	/**
	 * Set only by a successful purchase-updates response; nextTransactionRequest refuses to page
	 * unless it is true.
	 */
	private boolean			lastTransactionHasMore;

	/**
	 * Single slot for a deferred event code, -1 meaning none; a second purchase response before
	 * the next frame replaces the first one's code.
	 */
	public int				  queuedEvent = -1;


	/**
	 * Matches the thirteen condition ids 0 to 12 declared above.
	 */
	@Override
	public int getNumberOfConditions()
	{
		// Return the number of conditions
		return 13;
	}



	/**
	 * Builds the shared state the first time it is needed, so any instance can be created first.
	 */
	@Override
	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
		// Recreated here when an earlier destroyRunObject has set the map to null.
		if (instanceRequestLookup == null)
		{
			instanceRequestLookup = new HashMap<String, CRunInAppPurchases>();
		}

		// Registering only once keeps each SDK callback from being delivered to several listeners.
		if (observer == null)
		{
		        observer = new Skn3Observer();
		        PurchasingService.registerListener(MMFRuntime.inst.getApplicationContext(), observer);
		}
		
		return true;
	}


	/**
	 * Drops the whole shared map, including entries owned by other instances, so their pending
	 * responses are ignored from then on.
	 */
	@Override
	public void destroyRunObject(boolean bFast)
	{
		if (instanceRequestLookup != null)
		{
			instanceRequestLookup.clear();
		}

		instanceRequestLookup = null;
	}


	/**
	 * Runs each frame: refreshes the SDK mode, then fires at most one queued purchase event.
	 */
	@Override
	public int handleRunObject()
	{
		// Has no null check, so it relies on createRunObject having set the static observer before
		// the first frame.
		observer.onSdkAvailable();
		// generate queued message
		if (queuedEvent != -1)
		{
			// Clears the slot before firing so the same code is not raised again on the next
			// frame.
			int code = queuedEvent;
			queuedEvent = -1;
			ho.generateEvent(code, 0);
		}
		return 0;
	}

	
	/**
	 * These calls are not recorded in requestIds or instanceRequestLookup, so the observer finds
	 * no owner for their responses and they raise no event here.
	 */
	@Override
	public void continueRunObject()
	{
		// trigger poll for previous purchases whenever on this frame
		if (observer != null)
		{
		        PurchasingService.getUserData();
		        PurchasingService.getPurchaseUpdates(false);
		}

	}

	// --------------------------------
	// ACTIONS
	// --------------------------------


	@Override
	public void action(int id, CActExtension act) // Do an action
	{
		// Each case forwards to one public method below; ids outside 0 to 7 do nothing.
		switch (id)
		{
			case ACTION_USER_ID_REQUEST:
				sendUserIdRequest();
				break;

			case ACTION_ITEM_DATA_REQUEST_ADD:
				// Parameter 0 is the SKU string; it joins the pending build list and nothing is
				// sent yet.
				addDataRequestSku(act.getParamExpString(rh, 0));
				break;

			case ACTION_ITEM_DATA_REQUEST_REMOVE:
				removeDataRequestSku(act.getParamExpString(rh, 0));
				break;

			case ACTION_ITEM_DATA_REQUEST_CLEAR:
				clearDataRequest();
				break;

			// Sends the collected SKUs and ends the build phase, so later adds start a new list.
			case ACTION_ITEM_DATA_REQUEST:
				sendDataRequest();
				break;

			case ACTION_PURCHASE_REQUEST:
				sendPurchaseRequest(act.getParamExpString(rh, 0));
				break;

			// First page: clears the stored receipts and restarts the history with reset true.
			case ACTION_TRANSACTION_REQUEST_FIRST:
				startTransactionRequest();
				break;

			// Raises the failure event at once when the last page did not report more.
			case ACTION_TRANSACTION_REQUEST_NEXT:
				nextTransactionRequest();
				break;

		}
	}


	// --------------------------------
	// CONDITION
	// --------------------------------

	@Override
	public boolean condition(int id, CCndExtension cnd) // Return the evaluation of the condition
	{
		// Ids that are only raised through generateEvent return true, because the event itself
		// already selected the moment; the rest read stored state.
		switch (id)
		{
			case CONDITION_USER_ID_REQUEST_SUCCEEDED:
				// only event callback, returns true
				return true;

			case CONDITION_USER_ID_REQUEST_FAILED:
				// only event callback, returns true
				return true;

			case CONDITION_ITEM_DATA_REQUEST_SUCCEEDED:
				// only event callback, returns true
				return true;

			case CONDITION_ITEM_DATA_REQUEST_FAILED:
				// only event callback, returns true
				return true;

			case CONDITION_PURCHASE_REQUEST_SUCCEEDED:
				// only event callback, returns true
				return true;

			case CONDITION_PURCHASE_REQUEST_FAILED:
				// only event callback, returns true
				return true;

			case CONDITION_PURCHASE_REQUEST_SKU_ALREADY_OWNED:
	                // Not raised as an event itself; it is evaluated when the purchase failure
	                // event fires, to tell ALREADY_PURCHASED apart.
	                return lastPurchaseError == CONDITION_PURCHASE_REQUEST_SKU_ALREADY_OWNED;

			case CONDITION_PURCHASE_REQUEST_INVALID_SKU:
	                return lastPurchaseError == CONDITION_PURCHASE_REQUEST_INVALID_SKU;

			case CONDITION_TRANSACTION_REQUEST_SUCCEEDED:
				// only event callback, returns true
				return true;

			case CONDITION_TRANSACTION_REQUEST_FAILED:
				// only event callback, returns true
				return true;

			case CONDITION_TRANSACTION_REQUEST_MORE_AVAILABLE:
				// true if the last successful transaction response reported more pages
				return lastTransactionHasMore;

			case CONDITION_SDK_LIVE:
				// return true if currently is live mode, otherwise is sandbox mode
				return (mode == CONDITION_SDK_LIVE);

			case CONDITION_SDK_SANDBOX:
				// return true if currently is sandbox mode, otherwise is live mode
				return (mode == CONDITION_SDK_SANDBOX);

		}
		// Any id outside 0 to 12 is false.
		return false;
	}


	// --------------------------------
	// EXPRESSIONS
	// --------------------------------

	
	@Override
	public CValue expression(int id) // Return the value of the expression
	{
		// Test result
		CValue ret = new CValue(0);

		// Call from the MMF expression
		switch (id)
		{
			// ret starts as CValue(0), so an unknown expression id yields 0.
			case EXPRESSION_REQUEST_ID:
			{
				ret = new CValue(lastRequestId);
				break;
			}

			case EXPRESSION_USER_ID:
			{
				ret = new CValue(lastUserId);
				break;
			}

			case EXPRESSION_ITEM_TOTAL:
			{
				ret = new CValue(lastItemsTotal);
				break;
			}

			case EXPRESSION_ITEM_DESCRIPTION:
			{
				// ho.getExpParam().getInt() reads the expression's index argument; out-of-range
				// indexes give an empty string through the getter's range check.
				ret = new CValue(getItemDescription(ho.getExpParam().getInt()));
				break;
			}

			case EXPRESSION_ITEM_TYPE:
			{
				ret = new CValue(getItemType(ho.getExpParam().getInt()));
				break;
			}

			case EXPRESSION_ITEM_PRICE:
			{
				ret = new CValue(getItemPrice(ho.getExpParam().getInt()));
				break;
			}

			case EXPRESSION_ITEM_SKU:
			{
				ret = new CValue(getItemSku(ho.getExpParam().getInt()));
				break;
			}

			case EXPRESSION_ITEM_ICON:
			{
				ret = new CValue(getItemIcon(ho.getExpParam().getInt()));
				break;
			}

			case EXPRESSION_ITEM_TITLE:
			{
				ret = new CValue(getItemTitle(ho.getExpParam().getInt()));
				break;
			}

			case EXPRESSION_INVALID_SKU_TOTAL:
			{
				ret = new CValue(lastInvalidSkusTotal);
				break;
			}

			case EXPRESSION_INVALID_SKU:
			{
				ret = new CValue(getInvalidSku(ho.getExpParam().getInt()));
				break;
			}

			case EXPRESSION_PURCHASE_SKU:
			{
				ret = new CValue(lastPurchaseSku);
				break;
			}
	
			case EXPRESSION_PURCHASE_TYPE:
			{
				ret = new CValue(lastPurchaseType);
				break;
			}
	
			case EXPRESSION_PURCHASE_TOKEN:
			{
				ret = new CValue(lastPurchaseToken);
				break;
			}

			// getTime() is milliseconds since the epoch; 0 stands for no subscription date, which
			// is the case for every non-subscription purchase.
			case EXPRESSION_PURCHASE_SUBSCRIPTION_START_TIMESTAMP:
        	{
        		if (lastPurchaseSubscriptionStart == null)
        			ret = new CValue(0);
        		else
        			ret = new CValue(lastPurchaseSubscriptionStart.getTime());
            	break;
        	}

			case EXPRESSION_PURCHASE_SUBSCRIPTION_START_DMY:
        	{
        		
        		// java.util.Date counts months from 0 and years from 1900, hence the +1 and +1900;
        		// fields are not zero-padded and use the default time zone.
        		if (lastPurchaseSubscriptionStart == null)
        			 ret = new CValue("");
        		else
                	 ret = new CValue(lastPurchaseSubscriptionStart.getDate() + "/" + (lastPurchaseSubscriptionStart.getMonth() + 1) + "/" + (lastPurchaseSubscriptionStart.getYear() + 1900));
                break;
        	}

			// Same fields as the DMY form with month and day swapped.
			case EXPRESSION_PURCHASE_SUBSCRIPTION_START_MDY:
        	{
        		if (lastPurchaseSubscriptionStart == null)
        			ret = new CValue("");
        		else
                	ret = new CValue((lastPurchaseSubscriptionStart.getMonth() + 1) + "/" + lastPurchaseSubscriptionStart.getDate() + "/" + (lastPurchaseSubscriptionStart.getYear() + 1900));
                break;
        	}

			// Each numeric field below returns 0 when the date is absent, which cannot be told
			// apart from a real value of 0 for seconds, minutes or hours.
			case EXPRESSION_PURCHASE_SUBSCRIPTION_START_SECONDS:
        	{
        		if (lastPurchaseSubscriptionStart == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(lastPurchaseSubscriptionStart.getSeconds());
                break;
        	}

			case EXPRESSION_PURCHASE_SUBSCRIPTION_START_MINUTES:
        	{
        		if (lastPurchaseSubscriptionStart == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(lastPurchaseSubscriptionStart.getMinutes());
                break;
        	}

			case EXPRESSION_PURCHASE_SUBSCRIPTION_START_HOURS:
        	{
        		if (lastPurchaseSubscriptionStart == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(lastPurchaseSubscriptionStart.getHours());
                break;
        	}

			case EXPRESSION_PURCHASE_SUBSCRIPTION_START_DAY:
        	{
        		if (lastPurchaseSubscriptionStart == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(lastPurchaseSubscriptionStart.getDate());
                break;
        	}

			// Adds 1 so that January reads as 1, matching the date strings.
			case EXPRESSION_PURCHASE_SUBSCRIPTION_START_MONTH:
        	{
        		if (lastPurchaseSubscriptionStart == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(lastPurchaseSubscriptionStart.getMonth() + 1);
                break;
        	}

			// Adds 1900 because Date.getYear() counts from 1900.
			case EXPRESSION_PURCHASE_SUBSCRIPTION_START_YEAR:
        	{
        		if (lastPurchaseSubscriptionStart == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(lastPurchaseSubscriptionStart.getYear() + 1900);
                break;
        	}

			case EXPRESSION_PURCHASE_SUBSCRIPTION_END_TIMESTAMP:
        	{
        		if (lastPurchaseSubscriptionEnd == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(lastPurchaseSubscriptionEnd.getTime());
                break;
        	}

			case EXPRESSION_PURCHASE_SUBSCRIPTION_END_DMY:
        	{
        		if (lastPurchaseSubscriptionEnd == null)
        			 ret = new CValue("");
        		else
                	 ret = new CValue(lastPurchaseSubscriptionEnd.getDate() + "/" + (lastPurchaseSubscriptionEnd.getMonth() + 1) + "/" + (lastPurchaseSubscriptionEnd.getYear() + 1900));
                break;
        	}

			case EXPRESSION_PURCHASE_SUBSCRIPTION_END_MDY:
        	{
        		if (lastPurchaseSubscriptionEnd == null)
        			ret = new CValue("");
        		else
	                ret = new CValue((lastPurchaseSubscriptionEnd.getMonth() + 1) + "/" + lastPurchaseSubscriptionEnd.getDate() + "/" + (lastPurchaseSubscriptionEnd.getYear() + 1900));
                break;
        	}

			case EXPRESSION_PURCHASE_SUBSCRIPTION_END_SECONDS:
        	{
        		if (lastPurchaseSubscriptionEnd == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(lastPurchaseSubscriptionEnd.getSeconds());
                break;
        	}

			case EXPRESSION_PURCHASE_SUBSCRIPTION_END_MINUTES:
        	{
        		if (lastPurchaseSubscriptionEnd == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(lastPurchaseSubscriptionEnd.getMinutes());
                break;
        	}

			case EXPRESSION_PURCHASE_SUBSCRIPTION_END_HOURS:
        	{
        		if (lastPurchaseSubscriptionEnd == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(lastPurchaseSubscriptionEnd.getHours());
                break;
        	}

			case EXPRESSION_PURCHASE_SUBSCRIPTION_END_DAY:
        	{
        		if (lastPurchaseSubscriptionEnd == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(lastPurchaseSubscriptionEnd.getDate());
                break;
        	}

			case EXPRESSION_PURCHASE_SUBSCRIPTION_END_MONTH:
        	{
        		if (lastPurchaseSubscriptionEnd == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(lastPurchaseSubscriptionEnd.getMonth() + 1);
                break;
        	}

			case EXPRESSION_PURCHASE_SUBSCRIPTION_END_YEAR:
        	{
        		if (lastPurchaseSubscriptionEnd == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(lastPurchaseSubscriptionEnd.getYear() + 1900);
                break;
        	}

			// Counts only the most recent page, not all pages fetched so far.
			case EXPRESSION_RECEIPT_TOTAL:
			{
				ret = new CValue(lastTransactionReceiptsTotal);
				break;
			}

			case EXPRESSION_RECEIPT_SKU:
			{
				ret = new CValue(getReceiptSku(ho.getExpParam().getInt()));
				break;
			}

			case EXPRESSION_RECEIPT_TYPE:
			{
				ret = new CValue(getReceiptType(ho.getExpParam().getInt()));
				break;
			}

			case EXPRESSION_RECEIPT_TOKEN:
			{
				ret = new CValue(getReceiptToken(ho.getExpParam().getInt()));
				break;
			}

			// The getter returns null for an out-of-range index or a non-subscription receipt, and
			// both become 0 here.
			case EXPRESSION_RECEIPT_SUBSCRIPTION_START_TIMESTAMP:
        	{
        		Date subStart = getReceiptSubscriptionStart(ho.getExpParam().getInt());
        		if (subStart == null)
        			ret = new CValue(0);
        		else
	                ret = new CValue(subStart.getTime());
                break;
        	}

			case EXPRESSION_RECEIPT_SUBSCRIPTION_START_DMY:
        	{
        		Date subStart = getReceiptSubscriptionStart(ho.getExpParam().getInt());
        		if (subStart == null)
        			 ret = new CValue("");
        		else
                	 ret = new CValue(subStart.getDate() + "/" + (subStart.getMonth() + 1) + "/" + (subStart.getYear() + 1900));
                break;
        	}

			case EXPRESSION_RECEIPT_SUBSCRIPTION_START_MDY:
        	{
        		Date subStart = getReceiptSubscriptionStart(ho.getExpParam().getInt());
        		if (subStart == null)
        			ret = new CValue("");
        		else
                	ret = new CValue((subStart.getMonth() + 1) + "/" + subStart.getDate() + "/" + (subStart.getYear() + 1900));
                break;
        	}

			case EXPRESSION_RECEIPT_SUBSCRIPTION_START_SECONDS:
        	{
        		Date subStart = getReceiptSubscriptionStart(ho.getExpParam().getInt());
        		if (subStart == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(subStart.getSeconds());
                break;
        	}

			case EXPRESSION_RECEIPT_SUBSCRIPTION_START_MINUTES:
        	{
        		Date subStart = getReceiptSubscriptionStart(ho.getExpParam().getInt());
        		if (subStart == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(subStart.getMinutes());
                break;
        	}

			case EXPRESSION_RECEIPT_SUBSCRIPTION_START_HOURS:
        	{
        		Date subStart = getReceiptSubscriptionStart(ho.getExpParam().getInt());
        		if (subStart == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(subStart.getHours());
                break;
        	}

			case EXPRESSION_RECEIPT_SUBSCRIPTION_START_DAY:
        	{
        		Date subStart = getReceiptSubscriptionStart(ho.getExpParam().getInt());
        		if (subStart == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(subStart.getDate());
                break;
        	}

			case EXPRESSION_RECEIPT_SUBSCRIPTION_START_MONTH:
        	{
        		Date subStart = getReceiptSubscriptionStart(ho.getExpParam().getInt());
        		if (subStart == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(subStart.getMonth() + 1);
                break;
        	}

			case EXPRESSION_RECEIPT_SUBSCRIPTION_START_YEAR:
        	{
        		Date subStart = getReceiptSubscriptionStart(ho.getExpParam().getInt());
        		if (subStart == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(subStart.getYear() + 1900);
                break;
        	}

			// The end date comes from the receipt's cancel date, so it stays null, and reads as 0
			// or empty, while the subscription has no cancel date.
			case EXPRESSION_RECEIPT_SUBSCRIPTION_END_TIMESTAMP:
        	{
        		Date subEnd = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
        		if (subEnd == null)
        			ret = new CValue(0);
        		else
	                ret = new CValue(subEnd.getTime());
                break;
        	}

			case EXPRESSION_RECEIPT_SUBSCRIPTION_END_DMY:
        	{
        		Date subEnd = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
        		if (subEnd == null)
        			 ret = new CValue("");
        		else
                	 ret = new CValue(subEnd.getDate() + "/" + (subEnd.getMonth() + 1) + "/" + (subEnd.getYear() + 1900));
                break;
        	}

			case EXPRESSION_RECEIPT_SUBSCRIPTION_END_MDY:
        	{
        		Date subEnd = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
        		if (subEnd == null)
        			ret = new CValue("");
        		else
	                ret = new CValue((subEnd.getMonth() + 1) + "/" + subEnd.getDate() + "/" + (subEnd.getYear() + 1900));
                break;
        	}

			case EXPRESSION_RECEIPT_SUBSCRIPTION_END_SECONDS:
        	{
        		Date subEnd = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
        		if (subEnd == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(subEnd.getSeconds());
                break;
        	}

			case EXPRESSION_RECEIPT_SUBSCRIPTION_END_MINUTES:
        	{
        		Date subEnd = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
        		if (subEnd == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(subEnd.getMinutes());
                break;
        	}

			case EXPRESSION_RECEIPT_SUBSCRIPTION_END_HOURS:
        	{
        		Date subEnd = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
        		if (subEnd == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(subEnd.getHours());
                break;
        	}

			case EXPRESSION_RECEIPT_SUBSCRIPTION_END_DAY:
        	{
        		Date subEnd = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
        		if (subEnd == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(subEnd.getDate());
                break;
        	}

			case EXPRESSION_RECEIPT_SUBSCRIPTION_END_MONTH:
        	{
        		Date subEnd = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
        		if (subEnd == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(subEnd.getMonth() + 1);
                break;
        	}

			case EXPRESSION_RECEIPT_SUBSCRIPTION_END_YEAR:
        	{
        		Date subEnd = getReceiptSubscriptionEnd(ho.getExpParam().getInt());
        		if (subEnd == null)
        			ret = new CValue(0);
        		else
                	ret = new CValue(subEnd.getYear() + 1900);
                break;
        	}

			case EXPRESSION_REVOKED_TOTAL:
			{
				// number of revoked entries in last purchase request
                ret = new CValue(lastTransactionRevokedTotal);
				break;
			}

			case EXPRESSION_REVOKED_SKU:
			{
				// Revoked(<index>) - return SKU of revoked item at this index in last purchase request
				ret = new CValue(getRevokedSku(ho.getExpParam().getInt()));
				break;
			}
		}

		// Every case replaces ret, so unknown ids return the initial 0.
		return ret;
	}

	/**
	 * Handles user-data callbacks routed by the observer; ignores ids this instance did not send.
	 */
	public void onGetUserIdResponse(UserDataResponse response)
	{
		String id = response.getRequestId().toString();
		Skn3Request request = getRequest(id);
		
		if (request == null)
			return;
		request.active = false;
		lastRequestId = id;

        // Every status other than FAILED is treated as success and reads the user data.
        switch (response.getRequestStatus()) {
        case FAILED:
            // no user data is available
            ho.generateEvent(CONDITION_USER_ID_REQUEST_FAILED, 0);
            break;

        default:
        	// Written to the static field, so every instance sees this id.
        	lastUserId = response.getUserData().getUserId();
            ho.generateEvent(CONDITION_USER_ID_REQUEST_SUCCEEDED, 0);
        	break;
		}

		// Removal comes last so the request is still known while the event runs.
		removeRequest(id);
	}

	
	/**
	 * On success replaces both the product list and the unavailable-SKU list; on FAILED leaves
	 * them as sendDataRequest cleared them.
	 */
	public void onItemDataResponse(ProductDataResponse response)
	{
		String id = response.getRequestId().toString();
		Skn3Request request = getRequest(id);
		if (request == null)
			return;

		request.active = false;
		lastRequestId = id;

		switch (response.getRequestStatus()) {
		case FAILED:
			ho.generateEvent(CONDITION_ITEM_DATA_REQUEST_FAILED, 0);
			break;

		default:
			// Each map value becomes one indexed entry; for example three products give
			// lastItemsTotal 3 and indexes 0 to 2.
			Map<String,Product> items = response.getProductData();
			int total = items.size();
			lastItemsTotal = total;
			if (total == 0)
			{
				lastItems = null;
			} else
			{
				// Allocated only for a non-empty map; an empty one leaves lastItems null with a
				// total of 0.
				lastItems = new Product[total];
				int idx = 0;
				for (Product item : items.values())
				{
					lastItems[idx] = item;
					idx++;
				}
			}

			// SKUs the store could not supply are kept separately so the expressions can list them
			// by index.
			Set<String> invalidSkus = response.getUnavailableSkus();
			total = invalidSkus.size();
			lastInvalidSkusTotal = total;
			if (total == 0)
			{
				lastInvalidSkus = null;
			} else
			{
				lastInvalidSkus = new String[total];
				int idx = 0;
				for (String sku : invalidSkus)
				{
					lastInvalidSkus[idx] = sku;
					idx++;
				}
			}

			// Raised after both lists are filled so event handlers can read them at once.
			ho.generateEvent(CONDITION_ITEM_DATA_REQUEST_SUCCEEDED, 0);
			break;
		}

		// Runs for both success and failure, so a repeated callback for this id is ignored.
		removeRequest(id);
	}


	/**
	 * Maps the purchase status to lastPurchaseError and the result fields, then queues the event
	 * for the next frame instead of raising it here.
	 */
	public void onPurchaseResponse(PurchaseResponse response)
	{
		String id = response.getRequestId().toString();
		Skn3Request request = getRequest(id);
		if (request == null)
			return;
		request.active = false;
		lastRequestId = id;
		// Read before the status switch, so even failed responses update the shared user id.
		lastUserId = response.getUserData().getUserId();
		// flag used to decide which event to generate
		boolean status = false;

		// flag granting of entitlement status
		switch (response.getRequestStatus())
		{
			// Plain failure clears the error code so neither specific purchase condition matches.
			case FAILED:
				lastPurchaseError = -1;
				break;
	
			// status stays false, so this path also queues the failure event with the error code
			// set.
			case ALREADY_PURCHASED:
				// indicate the error code is for SKU already owned
				lastPurchaseError = CONDITION_PURCHASE_REQUEST_SKU_ALREADY_OWNED;
				break;

			case INVALID_SKU:
				// indicate the error code is for Invalid SKU
				lastPurchaseError = CONDITION_PURCHASE_REQUEST_INVALID_SKU;
				break;	
			
			// Only this status leads to the success event.
			case SUCCESSFUL:	
				lastPurchaseError = -1;
				// Confirms fulfillment before the receipt is read for the result fields.
				try
				{
					// grant entitlement for purchase
					PurchasingService.notifyFulfillment(response.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
					status = true;
				} 
				catch (Throwable e)
				{
					Log.e("INAPP", "Failed to grant entitlement purchase, with error "+ e.getMessage());
					// A thrown error is only logged; the success event is still queued and the
					// receipt still read.
					status = true;
				}
				break;	

			default:
				lastPurchaseError = -1;
				break;
		}

		// Failure clears token, type and dates but keeps lastPurchaseSku as sendPurchaseRequest
		// set it.
		if (!status)
		{
			lastPurchaseToken = "";
			lastPurchaseType = "";
			lastPurchaseSubscriptionStart = null;
			lastPurchaseSubscriptionEnd = null;
			queuedEvent = CONDITION_PURCHASE_REQUEST_FAILED;
		} else
		{
			// The receipt's SKU replaces the one recorded at send time.
			Receipt receipt = response.getReceipt();
			lastPurchaseToken = receipt.getReceiptId();
			lastPurchaseType = itemTypeToString(receipt.getProductType());
			lastPurchaseSku = receipt.getSku();
			// Only subscriptions carry dates: start is the purchase date and end is the cancel
			// date, which may itself be null.
			if (receipt.getProductType() == ProductType.SUBSCRIPTION)
			{
				// subscription ==> fill in dates
				lastPurchaseSubscriptionStart = receipt.getPurchaseDate();
				lastPurchaseSubscriptionEnd = receipt.getCancelDate();
			} else
			{
				// set dates to unknown
				lastPurchaseSubscriptionStart = null;
				lastPurchaseSubscriptionEnd = null;
			}
			// Deferred to handleRunObject, so the event fires on the next frame.
			queuedEvent = CONDITION_PURCHASE_REQUEST_SUCCEEDED;
		}

		// Removed whatever the outcome, so the same id cannot be handled twice.
		removeRequest(id);
	}

	
	/**
	 * Handles one page of purchase history: confirms fulfillment for each receipt, stores the page
	 * and its revoked SKUs, and records whether more pages follow.
	 */
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		String id = response.getRequestId().toString();
		Skn3Request request = getRequest(id);
		if (request == null)
			return;
		request.active = false;
		lastRequestId = id;
		lastUserId = response.getUserData().getUserId();

		switch (response.getRequestStatus())
		{
			// Both statuses clear the stored page and raise the failure event.
			case FAILED:
			case NOT_SUPPORTED:
				lastTransactionReceiptsTotal = 0;
				lastTransactionRevokedTotal = 0;
				lastTransactionReceipts = null;
				lastTransactionRevoked = null;
				ho.generateEvent(CONDITION_TRANSACTION_REQUEST_FAILED, 0);
				break;

			// Every receipt on the page is confirmed, including those flagged as canceled.
			case SUCCESSFUL:
			{	
				// A failure for one receipt is logged and the loop continues with the rest.
				for (Receipt receipt : response.getReceipts())
				{
					try
					{
						// grant entitlement for purchase
						PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
					}
					catch (Throwable e)
					{
						Log.e("INAPP", "Failed to grant entitlement purchase, with error "+ e.getMessage());
					}
				}

				// Drives the MORE_AVAILABLE condition and the guard in nextTransactionRequest.
				if (response.hasMore())
				{
					// flag more data is required
					lastTransactionHasMore = true;
				} else
				{
					// no more available
					lastTransactionHasMore = false;
				}

				// copy all receipts to list
				List<Receipt> receipts = response.getReceipts();
				// The array copy keeps list order, so index n is the page's nth receipt.
				int total = receipts.size();
				lastTransactionReceiptsTotal = total;
				if (total == 0)
				{
					lastTransactionReceipts = null;
				} else
				{
					lastTransactionReceipts = new Receipt[total];
					int idx = 0;
					for (Receipt r : receipts)
					{
						lastTransactionReceipts[idx] = r;
						idx++;
					}
				}

				// copy SKUs of canceled receipts to revoked list
				lastTransactionRevoked = new String[total];
				// Counts canceled receipts as it fills; for example, three receipts with the
				// second canceled leave total 1 and its SKU at index 0.
				lastTransactionRevokedTotal = 0;
				for (Receipt r : receipts)
				{
					// Canceled receipts stay in the receipt list as well as being listed here.
					if (r.isCanceled())
						lastTransactionRevoked[lastTransactionRevokedTotal++] = r.getSku();
				}
			
				// Raised after receipts, revoked SKUs and the more-pages flag are all set.
				ho.generateEvent(CONDITION_TRANSACTION_REQUEST_SUCCEEDED, 0);
				break;
			}
	
			// Any other status raises no event, but the request is still removed below.
			default:
				break;
		}

		// Runs for every status, including the silent default.
		removeRequest(id);
	}

// --------------------------------
// STATES
// --------------------------------

	private String itemTypeToString(ProductType type)
	{
		// Turns the SDK product type into the lowercase word the expressions return; any other
		// value becomes an empty string.
		switch (type)
		{
			case CONSUMABLE:
				return "consumable";
			case SUBSCRIPTION:
				return "subscription";
			case ENTITLED:
				return "entitled";
			default:
				return "";
		}
	}


// --------------------------------
// METHODS
// --------------------------------

	public void sendUserIdRequest()
	{
		// Each send builds a new request object and registers the returned id in both maps, so the
		// observer and this instance can each find it.
		Skn3Request request = new Skn3Request();
		lastRequestId = request.sendUserIdRequest();
		requestIds.put(lastRequestId, request);
		instanceRequestLookup.put(lastRequestId, this);
	}


	/**
	 * Starts a build list on first use; SKUs accumulate until sendDataRequest.
	 */
	public void addDataRequestSku(String id)
	{
		if (buildRequest == null)
			buildRequest = new Skn3Request();
		buildRequest.addSku(id);
	}


	/**
	 * Does nothing when no build list exists yet.
	 */
	public void removeDataRequestSku(String id)
	{
		if (buildRequest == null)
			return;
		buildRequest.removeSku(id);
	}


	/**
	 * Empties the list but keeps it, so later adds go into the same object.
	 */
	public void clearDataRequest()
	{
		if (buildRequest == null)
			return;
		buildRequest.clearSkus();
	}


	/**
	 * Creates an empty build list when none exists, so sending with nothing added leads to the
	 * failure event.
	 */
	public void sendDataRequest()
	{
		if (buildRequest == null)
			buildRequest = new Skn3Request();
		// clear curent data
		lastItemsTotal = 0;
		lastItems = null;
		lastInvalidSkusTotal = 0;
		lastInvalidSkus = null;
		// Old results are cleared first, so a failed or empty send leaves the item expressions
		// returning empty values.
		lastRequestId = buildRequest.sendDataRequest();
		// if sku list was empty, will return empty request id
		if (lastRequestId.isEmpty())
			ho.generateEvent(CONDITION_ITEM_DATA_REQUEST_FAILED, 0);
		else {
			requestIds.put(lastRequestId, buildRequest);
			instanceRequestLookup.put(lastRequestId, this);
		}
		// Reset in both branches, so the next add starts a new list rather than reusing the sent
		// one.
		buildRequest = null; // finished with build up phase
	}


	/**
	 * Registers a purchase request whose response arrives through onPurchaseResponse.
	 */
	public void sendPurchaseRequest(String sku)
	{
		Skn3Request request = new Skn3Request();
		request.setSku(sku);
		// Recorded before sending, so the purchase SKU expression reads the asked-for SKU until a
		// successful receipt replaces it.
		this.lastPurchaseSku = sku;
		lastRequestId = request.sendPurchaseRequest();
		requestIds.put(lastRequestId, request);
		instanceRequestLookup.put(lastRequestId, this);
	}


	/**
	 * The range check uses the stored total, and an item that lies beyond it or is missing returns
	 * an empty string.
	 */
	public String getItemDescription(int idx)
	{
		if (idx < 0 || idx >= lastItemsTotal || lastItems == null)
			return "";
		return lastItems[idx].getDescription();
	}


	/**
	 * Returns one of the words from itemTypeToString.
	 */
	public String getItemType(int idx)
	{
		if (idx < 0 || idx >= lastItemsTotal || lastItems == null)
			return "";
		return itemTypeToString(lastItems[idx].getProductType());
	}


	public String getItemPrice(int idx)
	{
		if (idx < 0 || idx >= lastItemsTotal || lastItems == null)
			return "";
		return lastItems[idx].getPrice();
	}


	public String getItemSku(int idx)
	{
		if (idx < 0 || idx >= lastItemsTotal || lastItems == null)
			return "";
		return lastItems[idx].getSku();
	}


	public String getItemIcon(int idx)
	{
		if (idx < 0 || idx >= lastItemsTotal || lastItems == null)
			return "";
		return lastItems[idx].getSmallIconUrl();
	}


	public String getItemTitle(int idx)
	{
		if (idx < 0 || idx >= lastItemsTotal || lastItems == null)
			return "";
		return lastItems[idx].getTitle();
	}


	/**
	 * Same range rule as the item getters, applied to the unavailable-SKU list.
	 */
	public String getInvalidSku(int idx)
	{
		if (idx < 0 || idx >= lastInvalidSkusTotal || lastInvalidSkus == null)
			return "";
		return lastInvalidSkus[idx];
	}


   	/**
   	 * Resets the stored page before sending so stale receipts are not read while waiting.
   	 */
   	public void startTransactionRequest()
   	{
		Skn3Request request = new Skn3Request();
		lastTransactionReceiptsTotal = 0;
		lastTransactionRevokedTotal = 0;
		lastTransactionReceipts = null;
		lastTransactionRevoked = null;
		// true restarts the history from the beginning.
		lastRequestId = request.sendTransactionRequest(true);
		requestIds.put(lastRequestId, request);
		instanceRequestLookup.put(lastRequestId, this);
   	}


   	/**
   	 * Asks for the page after the last one received, using the more-pages flag from the last
   	 * successful response.
   	 */
   	public void nextTransactionRequest()
   	{
		// Without more pages no request is sent and the failure event is raised at once.
		if (lastTransactionHasMore == false)
		{
			ho.generateEvent(CONDITION_TRANSACTION_REQUEST_FAILED, 0);
			return;
		}
		Skn3Request request = new Skn3Request();
		lastTransactionReceiptsTotal = 0;
		lastTransactionRevokedTotal = 0;
		lastTransactionReceipts = null;
		lastTransactionRevoked = null;
		// false continues from where the SDK left off instead of restarting.
		lastRequestId = request.sendTransactionRequest(false);
		requestIds.put(lastRequestId, request);
		instanceRequestLookup.put(lastRequestId, this);
   	}

   	// SKU at this index in last purchase request (last page only)
   	public String getReceiptSku(int idx)
   	{
		// An out-of-range index returns an empty string rather than throwing.
		if (idx < 0 || idx >= lastTransactionReceiptsTotal || lastTransactionReceipts == null)
			return "";
		return lastTransactionReceipts[idx].getSku();
   	}

   	// Type of SKU at this index in last purchase request (last page only)
   	public String getReceiptType(int idx)
   	{
		if (idx < 0 || idx >= lastTransactionReceiptsTotal || lastTransactionReceipts == null)
			return "";
		return itemTypeToString(lastTransactionReceipts[idx].getProductType());
   	}

   	// Token associated with this SKU at this index in last purchase request (last page only)
   	public String getReceiptToken(int idx)
   	{
		if (idx < 0 || idx >= lastTransactionReceiptsTotal || lastTransactionReceipts == null)
			return "";
		return lastTransactionReceipts[idx].getReceiptId();
   	}

   	// get receipt start subscription timestamp at this index in last purchase (last page only)
   	public Date getReceiptSubscriptionStart(int idx)
   	{
		// Returns null for a bad index as well as for a non-subscription receipt; the expressions
		// turn both into 0 or an empty string.
		if (idx < 0 || idx >= lastTransactionReceiptsTotal || lastTransactionReceipts == null)
			return null;
     	// Non-subscription receipts have no start date here even when the receipt has a purchase
     	// date.
     	if (lastTransactionReceipts[idx].getProductType() != ProductType.SUBSCRIPTION)
			return null;
		return lastTransactionReceipts[idx].getPurchaseDate();
   	}

   	// get receipt end subscription timestamp at this index in last purchase (last page only)
   	public Date getReceiptSubscriptionEnd(int idx)
   	{
		if (idx < 0 || idx >= lastTransactionReceiptsTotal || lastTransactionReceipts == null)
			return null;
     	if (lastTransactionReceipts[idx].getProductType() != ProductType.SUBSCRIPTION)
			return null;
		// Null while the subscription has no cancel date.
		return lastTransactionReceipts[idx].getCancelDate();
   	}
  
   	// SKU of revoked item at this index in last purchase request
   	public String getRevokedSku(int idx)
   	{
		// Checks against the filled count, not the array length, so the unused trailing slots are
		// never returned.
		if (idx < 0 || idx >= lastTransactionRevokedTotal || lastTransactionRevoked == null)
			return "";
		return lastTransactionRevoked[idx];
   	}
  

/*
	Example
-;Actions
0;Request a UserId request. Sends a request for the users ID to Amazon's servers.
1;Add a SKU to the Data Request. Sends the specified item reference to the controller object to be used with a data request.;Item name (string);0
2;Remove a SKU from the Data Request. Removes the specified item reference from the controller object when building a data request.;Item name (string);0
3;Clear the Data Request. Clears all item references from the controller object when building a data request.
4;Request the item data.
5;Purchase request. Sends a purchase request to the servers based on the item reference specified by the ident.;Item name (string);0
6;Request the first page of current purchases. Resets all current purchase data, and requests the first page of purchase data from the servers.
7;Request the next page of current purchases. Requests the next page of purchase data from the servers.

-;Conditions
0;User ID request succeeded. The Request ID will be available through its expression, and the User ID via its expression.
1;User ID request failed.
2;Item data request succeeded.
3;Item data request failed.
4;Purchase request succeeded.
5;Purchase request failed.
6;Purchase request failed because SKU was already owned.
7;Purchase request failed because SKU was invalid.
8;Transaction receipt request succeeded.
9;Transaction receipt request failed.
10;Transaction receipt has more pages of purchases to request.
11;SDK is in "Live" mode
12;SDK is in "Sandbox" mode

-;Expressions
0;Return the last request ID.
1;Return the last user ID.
2;Return the total number of items from the item data request.
3;Return the description field from the specified item index of the last item data request.;Index (int/number);0
4;Return the item type from the specified item index of the last item data request.;Index (int/number);0
5;Return the price from the specified item index of the last item data request.;Index (int/number);0
6;Return the SKU from the specified item index of the last item data request.;Index (int/number);0
7;Return the small icon URL from the specified item index of the last item data request.;Index (int/number);0
8;Return the title field from the specified item index of the last item data request.;Index (int/number);0
9;Return the count of the SKUs in the last item data request that were invalid.
10;Return the SKU from the specified index of the last item data request that was invalid.;Index (int/number);0
11;Return the last SKU for the last purchase request
12;Return the type of the last purchase (subscription, consumable or entitled).
13;Return the receipt ID for the last purchase.
14;Return the last subscriptions purchase subscription start timestamp.
15;Return the last subscriptions start date as day number / month number / year number (format DD/MM/YYYY).
16;Return the last subscriptions start date as month number / day number / year number (format MM/DD/YYYY).
17;Return the seconds (past minute) of last subscriptions start timestamp.
18;Return the minutes (past hour) of last subscriptions start timestamp.
19;Return the hours (past midnight) of last subscriptions start timestamp.
20;Return the day number of last subscriptions start timestamp.
21;Return the month number of last subscriptions start timestamp.
22;Return the year of last subscriptions start timestamp.
23;Return the last subscriptions purchase subscription end timestamp.
24;Return the last subscriptions end date as day number / month number / year number (format DD/MM/YYYY).
25;Return the last subscriptions end date as month number / day number / year number (format MM/DD/YYYY).
26;Return the seconds (past minute) of last subscriptions end timestamp.
27;Return the minutes (past hour) of last subscriptions end timestamp.
28;Return the hours (past midnight) of last subscriptions end timestamp.
29;Return the day number of last subscriptions end timestamp.
30;Return the month number of last subscriptions end timestamp.
31;Return the year of last subscriptions end timestamp.
32;Receipt count in last purchase request (last page only).
33;SKU at this index in last purchase request (last page only).;Index (int/number);0
34;Type of SKU at this index in last purchase request (last page only).;Index (int/number);0
35;Token associated with this SKU at this index in last purchase request (last page only).;Index (int/number);0
36;Return the start subscription timestamp at this index in last purchase request (last page only).;Index (int/number);0
37;Return the start subscription date at this index in last purchase request as day number / month number / year number (format DD/MM/YYYY; last page only).;Index (int/number);0
38;Return the start subscription date at this index in last purchase request as month number / day number / year number (format MM/DD/YYYY; last page only).;Index (int/number);0
39;Return the seconds (past minute) for the start subscription timestamp at this index in last purchase request (last page only).;Index (int/number);0
40;Return the minutes (past hour) for the start subscription timestamp at this index in last purchase request (last page only).;Index (int/number);0
41;Return the hours (past midnight) for the start subscription timestamp at this index in last purchase request (last page only).;Index (int/number);0
42;Return the day number for the start subscription timestamp at this index in last purchase request (last page only).;Index (int/number);0
43;Return the month number for the start subscription timestamp at this index in last purchase request (last page only).;Index (int/number);0
44;Return the year for the start subscription timestamp at this index in last purchase request (last page only).;Index (int/number);0
45;Return the end subscription timestamp at this index in last purchase request (last page only).;Index (int/number);0
46;Return the end subscription date at this index in last purchase request as day number / month number / year number (format DD/MM/YYYY; last page only).;Index (int/number);0
47;Return the end subscription date at this index in last purchase request as month number / day number / year number (format MM/DD/YYYY; last page only).;Index (int/number);0
48;Return the seconds (past minute) for the end subscription timestamp at this index in last purchase request (last page only).;Index (int/number);0
49;Return the minutes (past hour) for the end subscription timestamp at this index in last purchase request (last page only).;Index (int/number);0
50;Return the hours (past midnight) for the end subscription timestamp at this index in last purchase request (last page only).;Index (int/number);0
51;Return the day number for the end subscription timestamp at this index in last purchase request (last page only).;Index (int/number);0
52;Return the month number for the end subscription timestamp at this index in last purchase request (last page only).;Index (int/number);0
53;Return the year for the end subscription timestamp at this index in last purchase request (last page only).;Index (int/number);0
54;Number of revoked entries in last purchase request.
55;SKU of revoked item at this index in last purchase request.;Index (int/number);0
*/

};
