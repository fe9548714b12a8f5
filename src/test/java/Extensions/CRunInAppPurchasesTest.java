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
	ActivityController<MMFRuntime> app;
	CRun rh;
	CExtension ho;
	List<String> fired = new ArrayList<String>();	// what the game's events saw

	@Before
	public void start()
	{
		PurchasingService.setCatalogue(
			new Product("coins", ProductType.CONSUMABLE, "Coins", "A bag of coins", "0.99", "coins.png"),
			new Product("level2", ProductType.ENTITLED, "Level 2", "The second level", "1.99", "level2.png"),
			new Product("vip", ProductType.SUBSCRIPTION, "VIP", "A month of VIP", "4.99", "vip.png"));
		PurchasingService.setUser("user-1");
		app = Robolectric.buildActivity(MMFRuntime.class).setup();
		rh = MMFRuntime.inst.run;
		ho = rh.objects.get(0);
	}

	// a game's event on the condition 'code' that records what the expressions give
	void on(int code, int... expressions)
	{
		rh.addEvent(ho, code, () -> {
			String seen = "event " + code;
			for (int expression : expressions)
				seen += " " + text(expression);
			fired.add(seen);
		});
	}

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
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	@Test
	public void framesRunInSandboxMode()
	{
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
		String request = text(EXPRESSION_REQUEST_ID);
		frames();
		assertEquals(List.of("event 0 user-1"), fired);
		assertEquals(request, text(EXPRESSION_REQUEST_ID));

		PurchasingService.setUser(null);
		act(ACTION_USER_ID_REQUEST);
		frames();
		assertEquals(List.of("event 0 user-1", "event 1"), fired);
	}
}
