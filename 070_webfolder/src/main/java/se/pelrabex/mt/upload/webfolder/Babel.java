package se.pelrabex.mt.upload.webfolder;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Manages locale specific translations.
 */
public class Babel {
    
    /**
     * Created when the class loads, so the constructor's sv_SE bundle must resolve at that point
     * or class initialisation fails.
     */
    private static Babel instance = new Babel();
    
    private ResourceBundle bundle;
    private Locale currentLocale;
    
    /**
     * Get singleton instance.
     */
    public static Babel getInstance() {
        return instance;
    }
    
    private Babel() { 
        setLocale(new Locale("sv", "SE"));
    }
    
    /**
     * Get current locale.
     */
    public Locale getLocale() {
        return currentLocale;
    }
    
    /**
     * Set current locale.
     * @param locale 
     */
    public void setLocale(Locale locale) {
        // The locale is stored before the bundle is loaded, so if getBundle throws, getLocale
        // reports the new locale while strings still come from the old bundle.
        this.currentLocale = locale;
        bundle = ResourceBundle.getBundle("resources.WebFolderUpload", locale);
    }
    
    /**
     * Get translated string.
     * @param key
     */
    public String getString(String key) {
        // An unknown key throws MissingResourceException rather than returning null.
        return bundle.getString(key);
    }

}
