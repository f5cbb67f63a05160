package se.pelrabex.mt.activation.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivationVersionComparator implements Comparator<File>
{
	/**
	 * Matches the first run of digits and dots, e.g. "7.2" in "7.2 beta".
	 */
	private static final Pattern	numericalPattern	= Pattern.compile( "(\\d|\\.)+" );

	/**
	 * Files whose name yields no numeric version sort before all others. Two such files compare
	 * equal.
	 */
	@Override
	public int compare(File o1, File o2)
	{
		List<String> s1 = split( o1 );
		List<String> s2 = split( o2 );

		if( s1 == null && s2 != null )
		{
			return -1;
		}
		if( s1 != null && s2 == null )
		{
			return 1;
		}
		if( s1 == null && s2 == null )
		{
			return 0;
		}

		return compare( s1, s2 );
	}

	/**
	 * Each list holds the numeric parts followed by the trailing text as its last element. The
	 * parts are compared by numeric value. When only the trailing text remains on both sides, an empty
	 * text sorts after a non-empty one, so "7.2" ranks above "7.2 beta". When one side runs out of
	 * numeric parts first, it sorts lower, so "7.2" ranks below "7.2.1".
	 */
	public int compare(List<String> path1, List<String> path2)
	{
		String n1 = path1.get( 0 );
		String n2 = path2.get( 0 );

		if( path1.size() == 1 || path2.size() == 1 )
		{
			if( path1.size() == 1 && path2.size() == 1 )
			{
				if( n1.isEmpty() )
				{
					return 1;
				}
				if( n2.isEmpty() )
				{
					return -1;
				}

				return n1.compareTo( n2 );
			}
			if( path1.size() == 1 )
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
		else
		{
			int c = compareNumber( n1, n2 );
			return c == 0 ? compare( path1.subList( 1, path1.size() ), path2.subList( 1, path2.size() ) ) : c;
		}
	}

	private static int compareNumber(String a, String b)
	{
		String x = a.replaceFirst( "^0+", "" );
		String y = b.replaceFirst( "^0+", "" );
		if( x.length() != y.length() )
		{
			return Integer.compare( x.length(), y.length() );
		}
		return x.compareTo( y );
	}

	/**
	 * For "activation-7.2 beta.xml" this gives ["7", "2", "beta"]. For "activation-7.2.xml" it
	 * gives ["7", "2", ""]. It returns null when the name has no digits.
	 */
	private List<String> split(File file)
	{
		String version = getVersion( file );
		String numerical = getNumerical( version );
		String extra = getExtra( version );

		if( numerical == null )
		{
			return null;
		}

		String[] digits = numerical.split( "\\." );

		List<String> result = new ArrayList<>( Arrays.asList( digits ) );
		result.add( extra );

		return result;
	}

	private String getVersion(File file)
	{
		if( file == null )
		{
			return null;
		}

		String name = file.getName();
		int prefixIndex = name.indexOf( "activation-" );
		int suffixIndex = name.lastIndexOf( ".xml" );

		if( prefixIndex != -1 && suffixIndex != -1 )
		{
			// The version is taken from a fixed offset, so this assumes the name starts with
			// "activation-".
			return name.substring( "activation-".length(), suffixIndex );
		}

		return null;
	}

	private String getNumerical(String version)
	{
		if( version == null )
		{
			return null;
		}

		Matcher matcher = numericalPattern.matcher( version );
		return matcher.find() ? matcher.group() : null;
	}

	private String getExtra(String version)
	{
		if( version == null )
		{
			return null;
		}

		Matcher matcher = numericalPattern.matcher( version );
		return matcher.find() ? version.substring( matcher.end() ).trim() : "";
	}
}
