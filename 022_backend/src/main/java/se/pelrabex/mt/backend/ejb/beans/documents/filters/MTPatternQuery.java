/*
 * Encodes a search pattern with its match options as a suffix, and strips that suffix again.
 * addFlags doubles every slash so that a lone slash can mark the flags "/=i", "/=" or "/i"; both
 * methods pass null through.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.filters;

public interface MTPatternQuery {
  
  public static String addFlags(String pattern, boolean exactMatch,
      boolean ignoreCase) {
    if(pattern == null) {
      return null;
    }
    String flags = "";
    if(exactMatch && ignoreCase) {
      flags = "/=i";
    } else if(exactMatch) {
      flags = "/=";
    } else if(ignoreCase) {
      flags = "/i";
    }
    
    return pattern.replace("/", "//")+flags;
  }

  public static String removeFlags(String fullPattern) {
    if(fullPattern == null) {
      return fullPattern;
    }
    // The suffix counts only after an even run of slashes: "a//b/i" loses "/i" and becomes "a/b",
    // while "a///i" keeps it.
    if(fullPattern.matches("(?s)(.*[^/])?(//)*/=i")) {
      return fullPattern.substring(0, fullPattern.length()-"/=i".length()).replace("//", "/");
    } else if(fullPattern.matches("(?s)(.*[^/])?(//)*/=")) {
      return fullPattern.substring(0, fullPattern.length()-"/=".length()).replace("//", "/");
    } else if(fullPattern.matches("(?s)(.*[^/])?(//)*/i")) {
      return fullPattern.substring(0, fullPattern.length()-"/i".length()).replace("//", "/");
    } else {
      return fullPattern.replace("//", "/");
    }
  }

}
