// Stand-in for the Appstore's in-app purchasing API, which no registry serves: see README.md.
// It plays the store from its own small state: a catalogue, and a user with the receipts that the user owns.
// A purchase is unpaid (FAILED) unless a test's own call to payNextPurchase allowed it.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public final class PurchasingService
{
	/**
	 * Fixed true in this stub, while the SDK sets it at run time by whether the app runs in
	 * sandbox mode.
	 */
	public static final boolean IS_SANDBOX_MODE = true;
	static final int PAGE_SIZE = 2;	// receipts in a page of purchase updates

	private static PurchasingListener listener;
	private static final LinkedHashMap<String, Product> catalogue = new LinkedHashMap<String, Product>();
	private static String userId;
	private static final List<Receipt> receipts = new ArrayList<Receipt>();
	private static int nextReceipt;			// where the next page of purchase updates starts
	private static boolean paid;
	private static Date paidCancelDate;
	private static int receiptCount;
	private static final Set<String> fulfilled = new HashSet<String>();

	private PurchasingService()
	{
	}

	// the store's catalogue
	public static void setCatalogue(Product... products)
	{
		catalogue.clear();
		for (Product product : products)
			catalogue.put(product.getSku(), product);
	}

	// the signed-in user (null for none) and the receipts that the user owns
	public static void setUser(String id, Receipt... owned)
	{
		userId = id;
		receipts.clear();
		receipts.addAll(Arrays.asList(owned));
		nextReceipt = 0;
		paid = false;
	}

	// lets the next purchase be paid; its receipt gets the cancel date given (a subscription's end), or none
	public static void payNextPurchase(Date cancelDate)
	{
		paid = true;
		paidCancelDate = cancelDate;
	}

	public static boolean isFulfilled(String receiptId)
	{
		return fulfilled.contains(receiptId);
	}

	public static void registerListener(Context context, PurchasingListener purchasingListener)
	{
		// The context is ignored here and only the listener is kept.
		listener = purchasingListener;
	}

	public static RequestId getUserData()
	{
		RequestId id = new RequestId();
		UserDataResponse.RequestStatus status = userId == null ? UserDataResponse.RequestStatus.FAILED : UserDataResponse.RequestStatus.SUCCESSFUL;
		UserDataResponse response = new UserDataResponse(id, status, new UserData(userId));
		return answer(id, to -> to.onUserDataResponse(response));
	}

	public static RequestId getProductData(Set<String> skus)
	{
		RequestId id = new RequestId();
		LinkedHashMap<String, Product> products = new LinkedHashMap<String, Product>();
		Set<String> unavailable = new HashSet<String>();
		for (String sku : skus)
		{
			if (catalogue.containsKey(sku))
				products.put(sku, catalogue.get(sku));
			else
				unavailable.add(sku);
		}
		// Always SUCCESSFUL in this stub, unlike the SDK, which can also answer FAILED or
		// NOT_SUPPORTED.
		ProductDataResponse response = new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable);
		return answer(id, to -> to.onProductDataResponse(response));
	}

	public static RequestId purchase(String sku)
	{
		RequestId id = new RequestId();
		Product product = catalogue.get(sku);
		PurchaseResponse.RequestStatus status;
		Receipt receipt = null;
		if (product == null)
			status = PurchaseResponse.RequestStatus.INVALID_SKU;
		else if (product.getProductType() == ProductType.ENTITLED && owns(sku))
			status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
		else if (!paid)
			status = PurchaseResponse.RequestStatus.FAILED;
		else
		{
			paid = false;
			receipt = new Receipt("receipt-" + ++receiptCount, sku, product.getProductType(), new Date(), paidCancelDate);
			receipts.add(receipt);
			status = PurchaseResponse.RequestStatus.SUCCESSFUL;
		}
		PurchaseResponse response = new PurchaseResponse(id, new UserData(userId), status, receipt);
		return answer(id, to -> to.onPurchaseResponse(response));
	}

	public static RequestId getPurchaseUpdates(boolean reset)
	{
		RequestId id = new RequestId();
		if (reset)
			nextReceipt = 0;
		// Pages of PAGE_SIZE from a cursor that reset rewinds; the SDK instead returns the
		// receipts changed since the last call unless reset is true.
		int end = Math.min(nextReceipt + PAGE_SIZE, receipts.size());
		List<Receipt> page = new ArrayList<Receipt>(receipts.subList(nextReceipt, end));
		nextReceipt = end;
		PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(id, new UserData(userId), PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, page, end < receipts.size());
		return answer(id, to -> to.onPurchaseUpdatesResponse(response));
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult result)
	{
		// Records the id whatever the result; the SDK passes the result on to the store.
		fulfilled.add(receiptId);
	}

	private static boolean owns(String sku)
	{
		for (Receipt receipt : receipts)
		{
			if (receipt.getSku().equals(sku) && !receipt.isCanceled())
				return true;
		}
		return false;
	}

	// the answer comes later on the main looper, as the store's does
	private static RequestId answer(RequestId id, Consumer<PurchasingListener> response)
	{
		PurchasingListener to = listener;
		if (to != null)
			new Handler(Looper.getMainLooper()).post(() -> response.accept(to));
		return id;
	}
}
