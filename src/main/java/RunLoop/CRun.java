/*
 * Keeps the frame's extension objects in creation order and forwards the runtime's lifecycle calls
 * to each of them. Game events are stored per object and condition code as lists of Runnables,
 * which CExtension.generateEvent looks up and runs once the condition holds. Actions, conditions
 * and expressions are dispatched by number; an expression's parameters are staged on the object,
 * then read back in order.
 */
package RunLoop;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Extensions.CRunExtension;

import Objects.CExtension;

import Services.CBinaryFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

// the frame: its objects and the game's events on them
public class CRun
{
	public ArrayList<CExtension> objects = new ArrayList<CExtension>();
	// the game's events: for each object, its condition codes and the actions put on them
	HashMap<CExtension, HashMap<Integer, ArrayList<Runnable>>> events = new HashMap<CExtension, HashMap<Integer, ArrayList<Runnable>>>();

	public CExtension createObject(CRunExtension ext)
	{
		CExtension ho = new CExtension(this, ext);
		objects.add(ho);
		// The object is added before createRunObject, so ho and rh are already set and the object
		// is listed while the extension initialises; the creation data are empty and the version
		// is 0.
		ext.createRunObject(new CBinaryFile(), new CCreateObjectInfo(), 0);
		return ho;
	}

	// one frame
	public void handleObjects()
	{
		for (CExtension ho : objects)
			ho.ext.handleRunObject();
	}

	// the app comes back from a pause
	public void continueObjects()
	{
		for (CExtension ho : objects)
			ho.ext.continueRunObject();
	}

	// the frame ends
	public void killObjects()
	{
		for (CExtension ho : objects)
			ho.ext.destroyRunObject(false);
		// The list is cleared only after the loop has finished, which keeps the iteration valid;
		// the events map keeps its entries.
		objects.clear();
	}

	// puts an action on the condition 'code' of an object
	public void addEvent(CExtension ho, int code, Runnable action)
	{
		events.computeIfAbsent(ho, k -> new HashMap<Integer, ArrayList<Runnable>>()).computeIfAbsent(code, k -> new ArrayList<Runnable>()).add(action);
	}

	public List<Runnable> getEventActions(CExtension ho, int code)
	{
		HashMap<Integer, ArrayList<Runnable>> codes = events.get(ho);
		if (codes == null || !codes.containsKey(code))
			return Collections.emptyList();
		return codes.get(code);
	}

	public boolean condition(CExtension ho, int code)
	{
		return ho.ext.condition(code, new CCndExtension());
	}

	public void action(CExtension ho, int code, CValue... params)
	{
		ho.ext.action(code, new CActExtension(params));
	}

	public CValue expression(CExtension ho, int code, CValue... params)
	{
		ho.expParams = params;
		// The index is reset on every call, so each evaluation reads its own parameters from the
		// first one.
		ho.expParamIndex = 0;
		return ho.ext.expression(code);
	}
}
