/*
 * Maps null to the empty string and returns any other string unchanged.
 */
package se.pelrabex.mt.backend.web.utils;

public class EmptyString 
{
	public static String value(String in)
	{
		if (in == null)
		{
			return ("");
		}
		else
		{
			return (in);
		}
	}
}
