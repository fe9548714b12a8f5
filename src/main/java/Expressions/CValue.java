/*
 * Holds an int, double or string boxed as an Object and converts it when read: getInt truncates
 * through getDouble, which needs a numeric value and throws ClassCastException on a string.
 */
package Expressions;

// a value: an int, a double or a string
public class CValue
{
	Object value;

	public CValue(int value)
	{
		this.value = value;
	}

	public CValue(double value)
	{
		this.value = value;
	}

	public CValue(String value)
	{
		this.value = value;
	}

	public int getInt()
	{
		return (int) getDouble();
	}

	public double getDouble()
	{
		return ((Number) value).doubleValue();
	}

	public String getString()
	{
		// A whole double prints without a decimal part, so 3.0 gives "3", while 2.5 gives "2.5".
		if (value instanceof Double && (Double) value == Math.rint((Double) value))
			return Long.toString(((Double) value).longValue());
		return String.valueOf(value);
	}
}
