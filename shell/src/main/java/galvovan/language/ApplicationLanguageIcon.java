package galvovan.language;

import se.pelrabex.extensions.store.MTLocale;

/**
 * The flag that shows an application language: the flag of the language's country.
 */
public final class ApplicationLanguageIcon {

    private final MTLocale locale;

    private ApplicationLanguageIcon(MTLocale locale) {
        this.locale = locale;
    }

    /**
     * @return the flag of the language's country, or the first flag of the language when no flag
     * has its country
     */
    public static ApplicationLanguageIcon create(Babel.ApplicationLanguage language) {
        String languageCode = language.getLocale().getLanguage();
        String countryCode = language.getLocale().getCountry();
        MTLocale found = null;
        for (MTLocale locale : MTLocale.values()) {
            if (languageCode.equalsIgnoreCase(locale.getLanguageISOCode())) {
                if (countryCode.equalsIgnoreCase(locale.getCountryISOCode())) {
                    found = locale;
                    break;
                }
                if (found == null) {
                    found = locale;
                }
            }
        }
        return new ApplicationLanguageIcon(found);
    }

    /**
     * @return the flag, or null when no flag has the language
     */
    public MTLocale getLocale() {
        return locale;
    }
}
