/*
 * Carries an action's parameter values; getParamExpString returns parameter num as text and
 * ignores rh.
 */
package Actions;

import Expressions.CValue;

import RunLoop.CRun;

// the parameters of an action
public class CActExtension
{
	CValue [] params;

	public CActExtension(CValue... params)
	{
		this.params = params;
	}

	public String getParamExpString(CRun rh, int num)
	{
		return params[num].getString();
	}
}
