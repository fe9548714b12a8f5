/*
 * Default hooks that CRun calls on an extension: creation, one call per frame, resume,
 * destruction, and the action, condition and expression dispatch by number. CExtension's
 * constructor fills ho and rh, so both stay null until the object is created through it.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Objects.CExtension;

import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;

import Services.CBinaryFile;

// base of an extension: the frame calls these on the object that runs it
public abstract class CRunExtension
{
	public CExtension ho;	// the object that runs this extension
	public CRun rh;			// the frame's run loop

	public int getNumberOfConditions()
	{
		return 0;
	}

	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
		return true;
	}

	public void destroyRunObject(boolean bFast)
	{
	}

	public int handleRunObject()
	{
		return 0;
	}

	public void continueRunObject()
	{
	}

	public void action(int num, CActExtension act)
	{
	}

	public boolean condition(int num, CCndExtension cnd)
	{
		return false;
	}

	public CValue expression(int num)
	{
		// An expression number the extension does not handle gives the int 0.
		return new CValue(0);
	}
}
