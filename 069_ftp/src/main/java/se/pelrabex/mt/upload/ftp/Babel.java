/*
 * Holds one shared translator, created eagerly and starting with Swedish, that loads the
 * FTPProfileStrings resource bundle for the current locale and looks up strings in it.
 */
package se.pelrabex.mt.upload.ftp;

import java.util.Locale;
import java.util.ResourceBundle;

public final class Babel {
        
    private static Babel instance = new Babel();
    private ResourceBundle bundle;
    private Locale currentLocale;
    
    public static Babel getInstance() {
        return instance;
    }
  
    private Babel() {
        setLocale(new Locale("sv","SE"));
    }
    
    public Locale getLocale() {
        return currentLocale;
    }
    
    public void setLocale(Locale locale) {
        currentLocale = locale;
        bundle = ResourceBundle.getBundle("resources.FTPProfileStrings",locale);
    }
    
    public String getString(String key) {
        // An unknown key throws MissingResourceException rather than returning null.
        return bundle.getString(key);       
    }
}
