/*
 * Binds one CRunExtension to its CRun and points the extension's ho and rh back at it in the
 * constructor. generateEvent runs the game's actions registered on a condition code, and
 * getExpParam hands out the parameters that CRun.expression stored before dispatching.
 */
package Objects;

import Expressions.CValue;

import Extensions.CRunExtension;

import RunLoop.CRun;

import java.util.List;

// the object of the frame that runs an extension
public class CExtension
{
	public CRunExtension ext;
	public CRun rh;
	public CValue [] expParams;	// the parameters of the expression being evaluated
	public int expParamIndex;

	public CExtension(CRun rh, CRunExtension ext)
	{
		this.rh = rh;
		this.ext = ext;
		ext.ho = this;
		ext.rh = rh;
	}

	// triggers the condition 'code' of this object: runs the game's actions on it where the condition is true
	public void generateEvent(int code, int param)
	{
		List<Runnable> actions = rh.getEventActions(this, code);
		// The condition is asked only when some action waits on the code, so a code with no
		// actions never reaches the extension's condition method.
		if (actions.isEmpty() || !rh.condition(this, code))
			return;
		for (Runnable action : actions)
			action.run();
	}

	// the next parameter of the expression being evaluated
	public CValue getExpParam()
	{
		return expParams[expParamIndex++];
	}
}
