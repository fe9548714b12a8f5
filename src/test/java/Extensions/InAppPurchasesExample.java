/*
 * Each action is followed by 100 ms of the main looper, so the store's answer and the frames that
 * report it print before the next step. The events are plain Runnables that evaluate expressions
 * when they fire, and the stub's catalogue and player are seeded before the activity starts.
 */
package Extensions;

import static Extensions.CRunInAppPurchases.*;

import Expressions.CValue;

import Objects.CExtension;

import RunLoop.CRun;

import Runtime.MMFRuntime;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

// The README's example: plays the part of a game's event sheet. It starts MMFRuntime, puts actions on the
// extension's conditions that print what its expressions give, and calls its actions frame by frame.
@RunWith(RobolectricTestRunner.class)
public class InAppPurchasesExample
{
	CRun rh;
	CExtension ho;

	@Test
	public void play()
	{
		PurchasingService.setCatalogue(
			new Product("coins", ProductType.CONSUMABLE, "Bag of coins", "100 coins to spend", "0.99", "https://example.com/coins.png"),
			new Product("level2", ProductType.ENTITLED, "Level 2", "Unlocks the second level", "1.99", "https://example.com/level2.png"),
			new Product("vip", ProductType.SUBSCRIPTION, "VIP", "A month of VIP play", "4.99", "https://example.com/vip.png"));
		PurchasingService.setUser("player-1");
		// setup takes the activity through create, start and resume and posts the first frame; the
		// one object it creates is the first in objects.
		Robolectric.buildActivity(MMFRuntime.class).setup();
		rh = MMFRuntime.inst.run;
		ho = rh.objects.get(0);

		on(CONDITION_USER_ID_REQUEST_SUCCEEDED, () -> print("User ID request succeeded: request " + text(EXPRESSION_REQUEST_ID) + ", user " + text(EXPRESSION_USER_ID)));
		on(CONDITION_USER_ID_REQUEST_FAILED, () -> print("User ID request failed"));
		on(CONDITION_ITEM_DATA_REQUEST_SUCCEEDED, () -> {
			// The item total is read once and reused as the loop bound, while the invalid total
			// below is read again on each pass.
			int items = rh.expression(ho, EXPRESSION_ITEM_TOTAL).getInt();
			print("Item data request succeeded: " + items + " items");
			for (int i = 0; i < items; i++)
				print("  " + text(EXPRESSION_ITEM_SKU, i) + ": " + text(EXPRESSION_ITEM_TITLE, i) + ", " + text(EXPRESSION_ITEM_DESCRIPTION, i) + ", "
					+ text(EXPRESSION_ITEM_TYPE, i) + ", " + text(EXPRESSION_ITEM_PRICE, i) + ", " + text(EXPRESSION_ITEM_ICON, i));
			for (int i = 0; i < rh.expression(ho, EXPRESSION_INVALID_SKU_TOTAL).getInt(); i++)
				print("  invalid SKU: " + text(EXPRESSION_INVALID_SKU, i));
		});
		on(CONDITION_ITEM_DATA_REQUEST_FAILED, () -> print("Item data request failed"));
		// The token printed is the receipt id of the new purchase.
		on(CONDITION_PURCHASE_REQUEST_SUCCEEDED, () -> print("Purchase request succeeded: " + text(EXPRESSION_PURCHASE_SKU) + ", receipt " + text(EXPRESSION_PURCHASE_TOKEN)));
		on(CONDITION_PURCHASE_REQUEST_FAILED, () -> print("Purchase request failed: " + text(EXPRESSION_PURCHASE_SKU)
			+ ", already owned " + rh.condition(ho, CONDITION_PURCHASE_REQUEST_SKU_ALREADY_OWNED)
			+ ", invalid SKU " + rh.condition(ho, CONDITION_PURCHASE_REQUEST_INVALID_SKU)));
		on(CONDITION_TRANSACTION_REQUEST_SUCCEEDED, () -> print("Transaction receipt request succeeded: " + text(EXPRESSION_RECEIPT_TOTAL) + " receipts, "
			+ text(EXPRESSION_REVOKED_TOTAL) + " revoked" + (rh.condition(ho, CONDITION_TRANSACTION_REQUEST_MORE_AVAILABLE) ? ", more pages" : "")));
		on(CONDITION_TRANSACTION_REQUEST_FAILED, () -> print("Transaction receipt request failed"));

		print("> Request the user id");
		act(ACTION_USER_ID_REQUEST);
		print("> Ask for coins, level2, vip and gems, remove vip, request the item data");
		for (String sku : new String[] { "coins", "level2", "vip", "gems" })
			act(ACTION_ITEM_DATA_REQUEST_ADD, sku);
		// Removing vip leaves coins, level2 and gems, so the stub returns two items and lists gems
		// as an invalid SKU.
		act(ACTION_ITEM_DATA_REQUEST_REMOVE, "vip");
		act(ACTION_ITEM_DATA_REQUEST);
		print("> Request the item data of an empty list");
		// As in the tests, a request with no SKUs left fails during the action itself.
		act(ACTION_ITEM_DATA_REQUEST);
		print("> Purchase level2");
		// player-1 has no receipts and no payment was allowed, so the stub answers FAILED with
		// neither sub-condition true.
		act(ACTION_PURCHASE_REQUEST, "level2");
		print("> Purchase gems");
		// gems is not in the catalogue, so the answer is INVALID_SKU and the invalid SKU condition
		// is true.
		act(ACTION_PURCHASE_REQUEST, "gems");
		print("> Request the first page of purchases");
		// No purchase succeeded, so the player has no receipts and the first page is empty with no
		// more pages.
		act(ACTION_TRANSACTION_REQUEST_FIRST);
		print("> Request the next page of purchases");
		// As the tests show, NEXT after a page whose more was false fires the failure event at
		// once.
		act(ACTION_TRANSACTION_REQUEST_NEXT);
		// Once frames have run, the sandbox condition is true and the live one false, so this
		// prints Sandbox.
		print("SDK mode: " + (rh.condition(ho, CONDITION_SDK_SANDBOX) ? "Sandbox" : "") + (rh.condition(ho, CONDITION_SDK_LIVE) ? "Live" : ""));
	}

	void on(int code, Runnable action)
	{
		rh.addEvent(ho, code, action);
	}

	// calls an action, then lets a few frames run
	void act(int action, String... params)
	{
		CValue [] values = new CValue[params.length];
		for (int i = 0; i < params.length; i++)
			values[i] = new CValue(params[i]);
		rh.action(ho, action, values);
		// 100 ms covers the posted answer and about six 16 ms frames.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	String text(int expression, int... params)
	{
		CValue [] values = new CValue[params.length];
		for (int i = 0; i < params.length; i++)
			values[i] = new CValue(params[i]);
		// getString prints whole doubles without a decimal part, so totals and indexes read as
		// plain numbers.
		return rh.expression(ho, expression, values).getString();
	}

	void print(String line)
	{
		System.out.println(line);
	}
}
