package se.pelrabex.mt.fileinstall.impl;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Bundle version that can be ordered, such as "1.2.3" or "1.2.3.SNAPSHOT". The text is split into
 * parts at '.', '-' and '_' and wherever digits meet letters. Numeric parts compare as numbers and
 * other parts as case-insensitive text; a number ranks above text. Missing parts count as zero
 * beside a number, and a missing qualifier ranks below any text, as in OSGi, so "1.0" equals
 * "1.0.0" and "1.0.0" is lower than "1.0.0.SNAPSHOT". A null or blank version is "0.0.0".
 */
public class ComparableVersion implements Comparable<ComparableVersion>
{
  private final String version;
  private final List<Object> items;

  public ComparableVersion( String version)
  {
    this.version = version == null || version.isBlank() ? "0.0.0" : version.trim();
    this.items = parse( this.version);
  }

  private static List<Object> parse( String version)
  {
    List<Object> items = new ArrayList<>();
    StringBuilder part = new StringBuilder();
    boolean digits = false;
    for( char c : version.toCharArray()) {
      if( c == '.' || c == '-' || c == '_') {
        add( items, part, digits);
        continue;
      }
      boolean digit = Character.isDigit( c);
      if( part.length() > 0 && digit != digits) {
        add( items, part, digits);
      }
      digits = digit;
      part.append( c);
    }
    add( items, part, digits);

    // Trailing zeros carry no meaning: "1.0.0" is stored as [1].
    while( !items.isEmpty() && BigInteger.ZERO.equals( items.get( items.size() - 1))) {
      items.remove( items.size() - 1);
    }
    return Collections.unmodifiableList( items);
  }

  private static void add( List<Object> items, StringBuilder part, boolean digits)
  {
    if( part.length() == 0) {
      return;
    }
    if( digits) {
      items.add( new BigInteger( part.toString()));
    }
    else {
      items.add( part.toString().toLowerCase( Locale.ROOT));
    }
    part.setLength( 0);
  }

  @Override
  public int compareTo( ComparableVersion other)
  {
    int n = Math.max( items.size(), other.items.size());
    for( int i = 0; i < n; i++) {
      Object a = i < items.size() ? items.get( i) : null;
      Object b = i < other.items.size() ? other.items.get( i) : null;
      int result = compareItems( a, b);
      if( result != 0) {
        return result;
      }
    }
    return 0;
  }

  private static int compareItems( Object a, Object b)
  {
    if( a == null && b == null) {
      return 0;
    }
    if( a == null) {
      return -compareItems( b, null);
    }
    if( a instanceof BigInteger) {
      BigInteger number = (BigInteger) a;
      if( b == null) {
        return number.signum();
      }
      if( b instanceof BigInteger) {
        return number.compareTo( (BigInteger) b);
      }
      return 1;
    }
    String text = (String) a;
    if( b == null) {
      return 1;
    }
    if( b instanceof BigInteger) {
      return -1;
    }
    return text.compareTo( (String) b);
  }

  @Override
  public boolean equals( Object obj)
  {
    if( this == obj) {
      return true;
    }
    if( !(obj instanceof ComparableVersion)) {
      return false;
    }
    return items.equals( ((ComparableVersion) obj).items);
  }

  @Override
  public int hashCode()
  {
    return items.hashCode();
  }

  @Override
  public String toString()
  {
    return version;
  }
}
