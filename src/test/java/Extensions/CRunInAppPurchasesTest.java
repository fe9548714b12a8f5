/*
 * Robolectric tests that start MMFRuntime, take the one object it creates and drive it as a game's
 * event sheet would. The helper on registers recording actions on condition codes, act calls
 * actions with string parameters, text evaluates expressions with int parameters, and frames
 * advances the main looper so that both the store's posted answers and the frame loop run. The
 * PurchasingService stub holds static state, so each test seeds its catalogue and user before the
 * activity starts.
 */
package Extensions;

import static Extensions.CRunInAppPurchases.*;
import static org.junit.Assert.*;

import Expressions.CValue;

import Objects.CExtension;

import RunLoop.CRun;

import Runtime.MMFRuntime;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

// each job through MMFRuntime, its frame, the CRunInAppPurchases object that it creates and the store stand-in
@RunWith(RobolectricTestRunner.class)
public class CRunInAppPurchasesTest
{
	/**
	 * Kept so that tests can pause, resume, stop and destroy the activity.
	 */
	ActivityController<MMFRuntime> app;
	CRun rh;
	CExtension ho;
	/**
	 * Each entry is "event" with the condition code and then the expressions' text, in firing
	 * order.
	 */
	List<String> fired = new ArrayList<String>();	// what the game's events saw

	@Before
	public void start()
	{
		PurchasingService.setCatalogue(
			new Product("coins", ProductType.CONSUMABLE, "Coins", "A bag of coins", "0.99", "coins.png"),
			new Product("level2", ProductType.ENTITLED, "Level 2", "The second level", "1.99", "level2.png"),
			new Product("vip", ProductType.SUBSCRIPTION, "VIP", "A month of VIP", "4.99", "vip.png"));
		PurchasingService.setUser("user-1");
		// setup takes the activity through create, start and resume, and the object it creates is
		// the first in objects.
		app = Robolectric.buildActivity(MMFRuntime.class).setup();
		rh = MMFRuntime.inst.run;
		ho = rh.objects.get(0);
	}

	// a game's event on the condition 'code' that records what the expressions give
	void on(int code, int... expressions)
	{
		// The expressions are evaluated when the event fires, not when it is registered, so they
		// show the extension's state at that moment.
		rh.addEvent(ho, code, () -> {
			String seen = "event " + code;
			for (int expression : expressions)
				seen += " " + text(expression);
			fired.add(seen);
		});
	}

	/**
	 * Int parameters become CValue ints, used as indexes such as an item's number.
	 */
	String text(int expression, int... params)
	{
		CValue [] values = new CValue[params.length];
		for (int i = 0; i < params.length; i++)
			values[i] = new CValue(params[i]);
		return rh.expression(ho, expression, values).getString();
	}

	void act(int action, String... params)
	{
		CValue [] values = new CValue[params.length];
		for (int i = 0; i < params.length; i++)
			values[i] = new CValue(params[i]);
		rh.action(ho, action, values);
	}

	void frames()
	{
		// Runs what the main looper has due within 100 ms: about six 16 ms frames, plus any store
		// answers posted meanwhile.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	@Test
	public void framesRunInSandboxMode()
	{
		// mode is a static field that earlier tests may have changed, so it is set back to 0; the
		// sandbox condition is false until frames have run.
		CRunInAppPurchases.mode = 0;
		assertFalse(rh.condition(ho, CONDITION_SDK_SANDBOX));
		frames();
		assertTrue(rh.condition(ho, CONDITION_SDK_SANDBOX));
		assertFalse(rh.condition(ho, CONDITION_SDK_LIVE));
	}

	@Test
	public void userIdRequest()
	{
		on(CONDITION_USER_ID_REQUEST_SUCCEEDED, EXPRESSION_USER_ID);
		on(CONDITION_USER_ID_REQUEST_FAILED);
		act(ACTION_USER_ID_REQUEST);
		// The request id is read right after the action and must be unchanged once the answer
		// arrives.
		String request = text(EXPRESSION_REQUEST_ID);
		frames();
		assertEquals(List.of("event 0 user-1"), fired);
		assertEquals(request, text(EXPRESSION_REQUEST_ID));

		// With no user the stub answers FAILED, so the failure code 1 is added after the earlier
		// success entry.
		PurchasingService.setUser(null);
		act(ACTION_USER_ID_REQUEST);
		frames();
		assertEquals(List.of("event 0 user-1", "event 1"), fired);
	}

	@Test
	public void itemDataRequest()
	{
		on(CONDITION_ITEM_DATA_REQUEST_SUCCEEDED, EXPRESSION_ITEM_TOTAL, EXPRESSION_INVALID_SKU_TOTAL);
		on(CONDITION_ITEM_DATA_REQUEST_FAILED);
		for (String sku : new String[] { "coins", "level2", "vip", "gems" })
			act(ACTION_ITEM_DATA_REQUEST_ADD, sku);
		// Removing level2 leaves coins, vip and gems; the stub finds coins and vip and marks gems
		// unavailable, giving event 2 with 2 items and 1 invalid SKU.
		act(ACTION_ITEM_DATA_REQUEST_REMOVE, "level2");
		act(ACTION_ITEM_DATA_REQUEST);
		frames();
		assertEquals(List.of("event 2 2 1"), fired);
		// The items go into a set, so the check does not depend on which index each item has.
		Set<String> items = new HashSet<String>();
		for (int i = 0; i < 2; i++)
			items.add(text(EXPRESSION_ITEM_SKU, i) + " " + text(EXPRESSION_ITEM_TITLE, i) + " " + text(EXPRESSION_ITEM_DESCRIPTION, i) + " "
				+ text(EXPRESSION_ITEM_TYPE, i) + " " + text(EXPRESSION_ITEM_PRICE, i) + " " + text(EXPRESSION_ITEM_ICON, i));
		assertEquals(Set.of("coins Coins A bag of coins consumable 0.99 coins.png", "vip VIP A month of VIP subscription 4.99 vip.png"), items);
		assertEquals("gems", text(EXPRESSION_INVALID_SKU, 0));
		// An index past the two items gives an empty string rather than an error.
		assertEquals("", text(EXPRESSION_ITEM_SKU, 2));

		// a cleared list, then none at all: failed at once
		act(ACTION_ITEM_DATA_REQUEST_ADD, "coins");
		act(ACTION_ITEM_DATA_REQUEST_CLEAR);
		act(ACTION_ITEM_DATA_REQUEST);
		act(ACTION_ITEM_DATA_REQUEST);
		// No frames run before this check, so both failures were fired during the action calls
		// themselves.
		assertEquals(List.of("event 2 2 1", "event 3", "event 3"), fired);
	}

	@Test
	public void failedPurchases()
	{
		on(CONDITION_PURCHASE_REQUEST_SUCCEEDED);
		// Both sub-conditions are read while the failure event runs, so they describe the answer
		// that triggered it.
		rh.addEvent(ho, CONDITION_PURCHASE_REQUEST_FAILED, () -> fired.add("failed owned " + rh.condition(ho, CONDITION_PURCHASE_REQUEST_SKU_ALREADY_OWNED)
			+ " invalid " + rh.condition(ho, CONDITION_PURCHASE_REQUEST_INVALID_SKU)));
		// unpaid: the answer is queued for the next frame
		app.pause();
		act(ACTION_PURCHASE_REQUEST, "coins");
		frames();
		// The stub's FAILED answer is posted and delivered during these frames, but onPause
		// removed the frame loop, so no event fires until resume restarts it.
		assertEquals(List.of(), fired);
		app.resume();
		frames();
		assertEquals(List.of("failed owned false invalid false"), fired);

		// gems is not in the catalogue, so the stub answers INVALID_SKU and only the invalid
		// condition is true.
		act(ACTION_PURCHASE_REQUEST, "gems");
		frames();
		// An uncanceled level2 receipt makes this ENTITLED purchase ALREADY_PURCHASED, which the
		// stub checks before payment.
		PurchasingService.setUser("user-1", new Receipt("r1", "level2", ProductType.ENTITLED, new Date(), null));
		act(ACTION_PURCHASE_REQUEST, "level2");
		frames();
		assertEquals(List.of("failed owned false invalid false", "failed owned false invalid true", "failed owned true invalid false"), fired);
	}

	@Test
	public void paidSubscriptionPurchase()
	{
		on(CONDITION_PURCHASE_REQUEST_SUCCEEDED, EXPRESSION_PURCHASE_SKU, EXPRESSION_PURCHASE_TYPE,
			EXPRESSION_PURCHASE_SUBSCRIPTION_END_DMY, EXPRESSION_PURCHASE_SUBSCRIPTION_END_MDY,
			EXPRESSION_PURCHASE_SUBSCRIPTION_END_DAY, EXPRESSION_PURCHASE_SUBSCRIPTION_END_MONTH, EXPRESSION_PURCHASE_SUBSCRIPTION_END_YEAR);
		on(CONDITION_PURCHASE_REQUEST_FAILED);
		// payNextPurchase lets one purchase succeed and gives its receipt this cancel date, which
		// the end expressions print day first, month first and part by part; their month counts
		// from 1, while Calendar's counts from 0.
		PurchasingService.payNextPurchase(new GregorianCalendar(2027, Calendar.MARCH, 5).getTime());
		act(ACTION_PURCHASE_REQUEST, "vip");
		frames();
		assertEquals(List.of("event 4 vip subscription 5/3/2027 3/5/2027 5 3 2027"), fired);
		// The token expression gives the receipt id, which the extension has reported to the store
		// as fulfilled.
		assertTrue(PurchasingService.isFulfilled(text(EXPRESSION_PURCHASE_TOKEN)));

		// the start is the purchase date
		Calendar start = Calendar.getInstance();
		// The timestamp is milliseconds since the epoch returned as a double; the expected parts
		// are taken in the local time zone, with Calendar's month shifted by one.
		start.setTimeInMillis((long) rh.expression(ho, EXPRESSION_PURCHASE_SUBSCRIPTION_START_TIMESTAMP).getDouble());
		int day = start.get(Calendar.DAY_OF_MONTH), month = start.get(Calendar.MONTH) + 1, year = start.get(Calendar.YEAR);
		assertEquals(day + "/" + month + "/" + year + " " + month + "/" + day + "/" + year + " " + day + " " + month + " " + year,
			text(EXPRESSION_PURCHASE_SUBSCRIPTION_START_DMY) + " " + text(EXPRESSION_PURCHASE_SUBSCRIPTION_START_MDY) + " "
			+ text(EXPRESSION_PURCHASE_SUBSCRIPTION_START_DAY) + " " + text(EXPRESSION_PURCHASE_SUBSCRIPTION_START_MONTH) + " "
			+ text(EXPRESSION_PURCHASE_SUBSCRIPTION_START_YEAR));
	}

	@Test
	public void purchaseHistoryPages()
	{
		Date start = new GregorianCalendar(2026, Calendar.MARCH, 5).getTime();
		Date end = new GregorianCalendar(2026, Calendar.APRIL, 6).getTime();
		PurchasingService.setUser("user-1",
			new Receipt("r1", "level2", ProductType.ENTITLED, start, null),
			new Receipt("r2", "vip", ProductType.SUBSCRIPTION, start, end),
			new Receipt("r3", "coins", ProductType.CONSUMABLE, start, null),
			new Receipt("r4", "coins", ProductType.CONSUMABLE, start, null),
			new Receipt("r5", "level3", ProductType.ENTITLED, start, end));
		// With PAGE_SIZE 2, the five receipts come as pages r1 r2, r3 r4 and r5, and more stays
		// true until the last page; r2 and r5 have cancel dates, so their SKUs are also listed as
		// revoked.
		rh.addEvent(ho, CONDITION_TRANSACTION_REQUEST_SUCCEEDED, () -> {
			String page = "page";
			for (int i = 0; i < rh.expression(ho, EXPRESSION_RECEIPT_TOTAL).getInt(); i++)
				page += " " + text(EXPRESSION_RECEIPT_SKU, i) + ":" + text(EXPRESSION_RECEIPT_TOKEN, i);
			page += " revoked";
			for (int i = 0; i < rh.expression(ho, EXPRESSION_REVOKED_TOTAL).getInt(); i++)
				page += " " + text(EXPRESSION_REVOKED_SKU, i);
			fired.add(page + " more " + rh.condition(ho, CONDITION_TRANSACTION_REQUEST_MORE_AVAILABLE));
		});
		on(CONDITION_TRANSACTION_REQUEST_FAILED);
		act(ACTION_TRANSACTION_REQUEST_FIRST);
		frames();
		// Receipt 1 is the vip subscription: its start comes from the purchase date and its end
		// from the cancel date.
		assertEquals("subscription 5/3/2026 3/5/2026 5 3 2026 6/4/2026 4/6/2026 6 4 2026", text(EXPRESSION_RECEIPT_TYPE, 1) + " "
			+ text(EXPRESSION_RECEIPT_SUBSCRIPTION_START_DMY, 1) + " " + text(EXPRESSION_RECEIPT_SUBSCRIPTION_START_MDY, 1) + " "
			+ text(EXPRESSION_RECEIPT_SUBSCRIPTION_START_DAY, 1) + " " + text(EXPRESSION_RECEIPT_SUBSCRIPTION_START_MONTH, 1) + " "
			+ text(EXPRESSION_RECEIPT_SUBSCRIPTION_START_YEAR, 1) + " " + text(EXPRESSION_RECEIPT_SUBSCRIPTION_END_DMY, 1) + " "
			+ text(EXPRESSION_RECEIPT_SUBSCRIPTION_END_MDY, 1) + " " + text(EXPRESSION_RECEIPT_SUBSCRIPTION_END_DAY, 1) + " "
			+ text(EXPRESSION_RECEIPT_SUBSCRIPTION_END_MONTH, 1) + " " + text(EXPRESSION_RECEIPT_SUBSCRIPTION_END_YEAR, 1));
		// Receipt 0, the entitled level2, gives empty text for a subscription date.
		assertEquals("", text(EXPRESSION_RECEIPT_SUBSCRIPTION_START_DMY, 0));
		assertTrue(PurchasingService.isFulfilled("r1"));

		act(ACTION_TRANSACTION_REQUEST_NEXT);
		frames();
		act(ACTION_TRANSACTION_REQUEST_NEXT);
		frames();
		// This third NEXT follows a page whose more was false and fails with no frames run, as
		// event 9.
		act(ACTION_TRANSACTION_REQUEST_NEXT);
		assertEquals(List.of("page level2:r1 vip:r2 revoked vip more true", "page coins:r3 coins:r4 revoked more true",
			"page level3:r5 revoked level3 more false", "event 9"), fired);
	}

	@Test
	public void noEventAfterTheFrameEnds()
	{
		on(CONDITION_USER_ID_REQUEST_SUCCEEDED);
		app.pause().stop();
		// The action comes after stop, and destroy runs killObjects before any frame, so the
		// stub's late answer must not fire the success event.
		act(ACTION_USER_ID_REQUEST);
		app.destroy();
		frames();
		assertEquals(List.of(), fired);
	}
}
