package se.pelrabex.mt.web.beans.pojos;

import java.util.Locale;

import se.pelrabex.mt.rest.RestLocale;

/**
 * The flag of a language locale, stored as a language's icon. The flags and their language and
 * country codes are those of RestLocale.
 */
public class FlagLocale {

    private static final RestLocale DEFAULT = RestLocale.FLAG_GREAT_BRITAIN;

    private final RestLocale locale;

    private FlagLocale(RestLocale locale) {
        this.locale = locale;
    }

    /**
     * @param isoCode "sv_SE", "sv-SE" or "sv"; a flag name such as "FLAG_SWEDEN" is taken as it is
     * @return The flag of the locale with that language and country; for a language alone the
     * flag of the country named like the language (de: Germany), the British flag for English,
     * else the first flag of that language; the British flag when nothing matches
     */
    public static FlagLocale valueOfISOCode(String isoCode) {
        if (isoCode == null || isoCode.isBlank()) {
            return new FlagLocale(DEFAULT);
        }
        for (RestLocale l : RestLocale.values()) {
            if (l.name().equals(isoCode)) {
                return new FlagLocale(l);
            }
        }
        String[] parts = isoCode.trim().split("[_-]");
        String language = parts[0].toLowerCase(Locale.ROOT);
        String country = parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : null;
        RestLocale byLanguage = null;
        for (RestLocale l : RestLocale.values()) {
            if (l.getLanguageISOCode().equals(language)) {
                if (country != null && country.equals(l.getCountryISOCode())) {
                    return new FlagLocale(l);
                }
                if (byLanguage == null || language.toUpperCase(Locale.ROOT).equals(l.getCountryISOCode())) {
                    byLanguage = l;
                }
            }
        }
        if (byLanguage == null || (language.equals("en") && country == null)) {
            return new FlagLocale(DEFAULT);
        }
        return new FlagLocale(byLanguage);
    }

    /**
     * @return The flag name, for example "FLAG_SWEDEN"
     */
    public String getFlagName() {
        return locale.name();
    }
}
