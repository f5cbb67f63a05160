/*
 * Holds three string constants whose values equal their own names.
 */
package se.pelrabex.mt.server;

public class Group
{
	public static final String USER = "USER";
	public static final String ADMIN = "ADMIN";
	public static final String CONFIG = "CONFIG";
	
}
