/*
 * Turns a locale name written as one of these constant names into a language code and an optional
 * country code. Each constant holds its pair of codes, fixed when the enum is loaded. fromMTLocale
 * resolves a name to a constant and falls back to a default when the name is not found. The
 * getters then return the language, the country, or both joined into one string. There is no
 * mutable state, so constants can be shared freely and the methods can be called in any order.
 */
package se.pelrabex.mt.rest;

/**
 * Instances are the only values of this type. Callers get one either by referring to a constant
 * directly or by passing its exact name to fromMTLocale.
 */
public enum RestLocale {

    /**
     * Each constant passes a lowercase language code first and an uppercase country code second.
     * The constant's own name is the key that fromMTLocale matches, so renaming a constant changes
     * which input strings resolve to it.
     */
    FLAG_AFGHANISTAN("fa", "AF"), 
    FLAG_ALBANIA("sq", "AL"), 
    FLAG_ALGERIA("ar", "DZ"), 
    FLAG_AMERICAN_SAMOA("sm", "WS"), 
    FLAG_ANDORRA("ca", "AD"), 
    FLAG_ANGOLA("pt", "AO"), 
    FLAG_ANGUILLA("en", "AI"), 
    FLAG_ANTIGUA_AND_BARBUDA("en", "AG"), 
    FLAG_ARGENTINA("es", "AR"), 
    FLAG_ARMENIA("hy", "AM"), 
    FLAG_ARUBA("nl", "AW"), 
    FLAG_AUSTRALIA("en", "AU"), 
    FLAG_AUSTRIA("de", "AT"), 
    FLAG_AZERBAIJAN("az", "AZ"), 
    FLAG_BAHAMAS("en", "BS"), 
    FLAG_BAHRAIN("ar", "BH"), 
    FLAG_BANGLADESH("bn", "BD"), 
    FLAG_BARBADOS("en", "BB"), 
    FLAG_BELARUS("be", "BY"), 
    FLAG_BELGIUM("nl", "BE"), 
    FLAG_BELIZE("en", "BZ"), 
    FLAG_BENIN("fr", "DY"), 
    FLAG_BERMUDA("en", "BM"), 
    FLAG_BHUTAN("dz", "BT"), 
    FLAG_BOLIVIA("es", "BO"), 
    FLAG_BOSNIA_AND_HERZEGOVINA("bs", "BA"), 
    FLAG_BOTSWANA("en", "BW"), 
    FLAG_BRAZIL("pt", "BR"), 
    FLAG_BRITISH_INDIAN_OCEAN_TERRITORY("en", "IO"), 
    FLAG_BRITISH_VIRGIN_ISLANDS("en", "VG"), 
    FLAG_BRUNEI("ms", "BN"), 
    FLAG_BULGARIA("bg", "BG"), 
    FLAG_BURKINA_FASO("fr", "BF"), 
    FLAG_BURMA("my", "BU"), 
    FLAG_BURUNDI("rn", "BI"), 
    FLAG_CAMBODIA("km", "KH"), 
    FLAG_CAMEROON("fr", "CM"), 
    FLAG_CANADA("en", "CA"), // French is the official second language.
    FLAG_CAPE_VERDE("pt", "CV"), 
    FLAG_CAYMAN_ISLANDS("en", "KY"), 
    FLAG_CENTRAL_AFRICAN_REPUBLIC("sg", "CF"), 
    FLAG_CHAD("fr", "TD"), 
    FLAG_CHILE("es", "CL"), 
    FLAG_CHINA("zh", "CN"), 
    FLAG_COLOMBIA("es", "CO"), 
    FLAG_COMOROS("es", "KM"), 
    FLAG_CONGO_DEMOCRATIC_REPUBLIC("fr", "CD"), 
    FLAG_CONGO_REPUBLIC("fr", "CG"), 
    FLAG_COOK_ISLANDS("en", "CK"), 
    FLAG_COSTA_RICA("es", "CR"), 
    FLAG_COTE_DIVOIRE("fr", "CI"), 
    FLAG_CROATIA("hr", "HR"), 
    FLAG_CUBA("es", "CU"),
    FLAG_CYPRUS("el", "CY"), // Turkish is also a official language.
    FLAG_CZECH_REPUBLIC("cs", "CZ"), 
    FLAG_DENMARK("da", "DK"), 
    FLAG_DJIBOUTI("ar", "DJ"), 
    FLAG_DOMINICA("en", "DM"), 
    FLAG_DOMINICAN_REPUBLIC("es", "DO"), 
    FLAG_EAST_TIMOR("tet", "TL"), 
    FLAG_EGYPT("ar", "EG"), 
    FLAG_EL_SALVADOR("es", "SV"), 
    /**
     * FLAG_ENGLAND, FLAG_GREAT_BRITAIN and FLAG_SCOTLAND all carry "en" and "GB", so each yields
     * the combined code "en_GB". A combined code therefore cannot be mapped back to one constant.
     */
    FLAG_ENGLAND("en", "GB"), 
    /**
     * With a null country, getCombinedISOCode returns only the language, here "es", and
     * getCountryISOCode returns null. FLAG_MALEDIVES and FLAG_TIBET are built the same way.
     */
    FLAG_EQUADOR("es", null), 
    FLAG_EQUATORIAL_GUINEA("en", "GQ"), 
    FLAG_ERITREA("ar", "ER"), 
    FLAG_ESTONIA("et", "EE"), 
    FLAG_ETHIOPIA("am", "ET"), 
    FLAG_EU("en", "QU"), 
    FLAG_FALKLAND_ISLANDS("en", "FK"), 
    FLAG_FAROE_ISLANDS("fo", "FO"), 
    FLAG_FIJI("en", "FJ"), 
    FLAG_FINLAND("fi", "FI"), 
    FLAG_FRANCE("fr", "FR"), 
    FLAG_FRENCH_POLYNESIA("fr", "PF"), 
    FLAG_GABON("fr", "GA"), 
    FLAG_GAMBIA("en", "GM"), 
    FLAG_GEORGIA("ka", "GE"), 
    FLAG_GERMANY("de", "DE"), 
    FLAG_GHANA("en", "GH"), 
    FLAG_GIBRALTAR("en", "GI"), 
    FLAG_GREAT_BRITAIN("en", "GB"), 
    FLAG_GREECE("el", "GR"), 
    FLAG_GREENLAND("kl", "GL"), 
    FLAG_GRENADA("en", "GD"), 
    FLAG_GUAM("en", "GU"), 
    FLAG_GUATEMALA("es", "GT"), 
    FLAG_GUERNSEY("en", "GG"), 
    FLAG_GUINEA("fr", "GN"), 
    FLAG_GUINEA_BISSAU("pt", "GW"), 
    FLAG_GUYANA("en", "GY"), 
    FLAG_HAITI("ht", "HT"), 
    FLAG_HONDURAS("es", "HN"), 
    FLAG_HONG_KONG("zh", "HK"), 
    FLAG_HUNGARY("hu", "HU"), 
    FLAG_ICELAND("is", "IS"), 
    FLAG_INDIA("hi", "IN"), 
    FLAG_INDONESIA("id", "ID"), 
    FLAG_IRAN("fa", "IR"), 
    FLAG_IRAQ("ar", "IQ"), 
    FLAG_IRELAND("en", "IE"), 
    // Irish is also a official language.
    FLAG_ISLE_OF_MAN("en", "IM"), 
    FLAG_ISRAEL("he", "IL"), 
    FLAG_ITALY("it", "IT"), 
    FLAG_JAMAICA("en", "JM"), 
    FLAG_JAPAN("ja", "JP"), 
    FLAG_JERSEY("en", "JE"), 
    FLAG_JORDAN("ar", "JO"), 
    FLAG_KAZAKHSTAN("kk", "KZ"), 
    FLAG_KENYA("sw", "KE"), 
    FLAG_KIRIBATI("en", "KI"), 
    FLAG_KUWAIT("ar", "KW"), 
    FLAG_KYRGYZSTAN("ky", "KG"), 
    FLAG_LAOS("lo", "LA"), 
    FLAG_LATVIA("lv", "LV"), 
    FLAG_LEBANON("ar", "LB"), 
    FLAG_LESOTHO("st", "LS"), 
    FLAG_LIBERIA("en", "LR"), 
    FLAG_LIBYA("ar", "LY"), 
    FLAG_LIECHTENSTEIN("de", "LI"), 
    FLAG_LITHUANIA("lt", "LT"), 
    FLAG_LUXEMBOURG("de", "LU"), 
    // German is their administrative language.
    FLAG_MACAU("zh", "MO"), 
    FLAG_MACEDONIA("mk", "MK"), 
    FLAG_MADAGASCAR("mg", "MG"), 
    FLAG_MALAWI("en", "MW"), 
    FLAG_MALAYSIA("ms", "MY"), 
    FLAG_MALEDIVES("dv", null), 
    FLAG_MALI("fr", "ML"), 
    FLAG_MALTA("mt", "MT"), 
    FLAG_MARSHALL_ISLANDS("mh", "MH"), 
    FLAG_MARTINIQUE("fr", "MQ"), 
    FLAG_MAURETANIA("ar", "MR"), 
    FLAG_MAURITIUS("en", "MU"), 
    FLAG_MEXICO("es", "MX"), 
    FLAG_MICRONESIA("en", "FM"), 
    FLAG_MOLDOVA("ro", "MD"), 
    FLAG_MONACO("fr", "MC"), 
    FLAG_MONGOLIA("mn", "MN"), 
    FLAG_MONTSERRAT("en", "MS"), 
    FLAG_MOROCCO("ar", "MA"), 
    FLAG_MOZAMBIQUE("pt", "MZ"), 
    FLAG_NAMIBIA("en", "NA"), 
    FLAG_NAURU("en", "NR"), 
    FLAG_NEPAL("ne", "NP"), 
    FLAG_NETHERLANDS("nl", "NL"), 
    FLAG_NETHERLANDS_ANTILLES("nl", "AN"), 
    FLAG_NEW_ZEALAND("en", "NZ"), 
    FLAG_NICARAGUA("es", "NI"), 
    FLAG_NIGER("fr", "NE"), 
    FLAG_NIGERIA("en", "NG"), 
    FLAG_NIUE("niu", "NU"), 
    FLAG_NORFOLK_ISLAND("en", "NF"), 
    FLAG_NORTHERN_MARIANA_ISLANDS("en", "MP"), 
    FLAG_NORTH_KOREA("ko", "KP"), 
    FLAG_NORWAY("no", "NO"), 
    FLAG_OMAN("ar", "OM"), 
    FLAG_PAKISTAN("ur", "PK"), 
    FLAG_PALAU("en", "PW"), 
    FLAG_PANAMA("es", "PA"), 
    FLAG_PAPUA_NEW_GUINEA("en", "PG"), 
    FLAG_PARAQUAY("es", "PY"), 
    FLAG_PERU("es", "PE"), 
    FLAG_PHILIPPINES("tl", "PH"), 
    FLAG_PITCAIRN_ISLANDS("en", "PN"), 
    FLAG_POLAND("pl", "PL"), 
    FLAG_PORTUGAL("pt", "PT"), 
    FLAG_PUERTO_RICO("es", "PR"), 
    FLAG_QATAR("ar", "QU"), 
    FLAG_ROMANIA("ro", "RO"), 
    FLAG_RUSSIA("ru", "RU"), 
    FLAG_RWANDA("rw", "RW"), 
    FLAG_SAINT_HELENA("en", "SH"), 
    FLAG_SAINT_KITTS_AND_NEVIS("en", "KN"), 
    FLAG_SAINT_LUCIA("en", "LC"), 
    FLAG_SAINT_PIERRE_AND_MIQUELON("fr", "PM"), 
    FLAG_SAINT_VINCENT_AND_THE_GRENADINES("en", "VC"), 
    /**
     * Shares its pair with FLAG_AMERICAN_SAMOA, so both give "sm_WS".
     */
    FLAG_SAMOA("sm", "WS"), 
    FLAG_SAN_MARINO("it", "SM"), 
    FLAG_SAO_TOME_AND_PRINCIPE("pt", "ST"), 
    FLAG_SAUDI_ARABIA("ar", "SA"), 
    FLAG_SCOTLAND("en", "GB"), 
    FLAG_SENEGAL("fr", "SN"), 
    FLAG_SERBIA_MONTENEGRO("sr", "CS"), 
    FLAG_SEYCHELLES("en", "SC"), 
    FLAG_SIERRA_LEONE("en", "SL"), 
    FLAG_SINGAPORE("en", "SG"), 
    FLAG_SLOVAKIA("sk", "SK"), 
    FLAG_SLOVENIA("sl", "SI"), 
    FLAG_SOLOMON_ISLANDS("en", "SB"), 
    FLAG_SOMALIA("so", "SO"), 
    FLAG_SOUTH_AFRICA("en", "ZA"), 
    FLAG_SOUTH_GEORGIA("en", "GS"), 
    FLAG_SOUTH_KOREA("ko", "KR"), 
    FLAG_SPAIN("es", "ES"), 
    FLAG_SRI_LANKA("si", "LK"), 
    FLAG_SUDAN("ar", "SD"), 
    FLAG_SURINAME("nl", "SR"), 
    FLAG_SWAZILAND("en", "SZ"), 
    FLAG_SWEDEN("sv", "SE"), 
    FLAG_SWITZERLAND("de", "CH"), // French, Italian and Retoromanic are also official languages.
    FLAG_SYRIA("ar", "SY"), 
    FLAG_TAIWAN("zh", "TW"), 
    FLAG_TAJIKISTAN("tg", "TJ"), 
    FLAG_TANZANIA("sw", "TZ"), 
    FLAG_THAILAND("th", "TH"), 
    FLAG_TIBET("bo", null), 
    FLAG_TOGO("fr", "TG"), 
    FLAG_TONGA("to", "TO"), 
    FLAG_TRINIDAD_AND_TOBAGO("en", "TT"),  
    FLAG_TUNISIA("ar", "TN"), 
    FLAG_TURKEY("tr", "TR"), 
    FLAG_TURKMENISTAN("tk", "TM"), 
    FLAG_TURKS_AND_CAICOS_ISLANDS("en", "TC"), 
    FLAG_TUVALU("tvl", "TV"), 
    FLAG_UGANDA("en", "UG"), 
    FLAG_UKRAINE("uk", "UA"), 
    FLAG_UNITED_ARAB_EMIRATES("ar", "AE"), 
    FLAG_URUQUAY("es", "UY"), 
    FLAG_USA("en", "US"), 
    FLAG_UZBEKISTAN("uz", "UZ"), 
    FLAG_VANUATU("bi", "VU"), // English, French are also official languages. 
    FLAG_VATICAN_CITY("it", "VA"), 
    FLAG_VENEZUELA("es", "VE"), 
    FLAG_VIETNAM("vi", "VN"), 
    /**
     * Shares "en" and "VG" with FLAG_BRITISH_VIRGIN_ISLANDS, so the two are indistinguishable by
     * their codes.
     */
    FLAG_VIRGIN_ISLANDS("en", "VG"), 
    FLAG_WALES("cy", "GB"), 
    FLAG_WALLIS_AND_FUTUNA("fr", "WF"), 
    FLAG_YEMEN("ar", "YE"), 
    FLAG_ZAMBIA("en", "ZM"), 
    FLAG_ZIMBABWE("en", "ZW")
    ;

    /**
     * Set once in the constructor. Each constant is a single shared instance, so keeping these
     * fields final means every caller sees the same codes.
     */
    private final String languageISO;
    /**
     * May be null for some constants, and getCountryISOCode passes that null through unchanged.
     */
    private final String countryISO;

    /**
     * Runs once per constant as the enum is initialised. It stores the arguments as given, with no
     * validation and no change of case.
     */
    RestLocale(String languageISO, String countryISO) {
        this.languageISO = languageISO;
        this.countryISO = countryISO;
    }

    /**
     * Maps an MT locale name (a constant name such as "FLAG_SWEDEN", as stored in a language's
     * icon) to its locale, falling back to FLAG_GREAT_BRITAIN for unknown names.
     */
    public static RestLocale fromMTLocale(String mtLocaleName) {
        // valueOf needs the exact, case-sensitive constant name with no trimming. "FLAG_SWEDEN"
        // yields FLAG_SWEDEN, while "flag_sweden" or " FLAG_SWEDEN" throws
        // IllegalArgumentException, and a null name throws NullPointerException.
        try {
            return valueOf(mtLocaleName);
        } catch (IllegalArgumentException | NullPointerException ex) {
            // Unknown and null names both end here, so this method never returns null. Bad input
            // leads callers to "en_GB" from getCombinedISOCode.
            return FLAG_GREAT_BRITAIN;
        }
    }

    /**
     * Language and country joined with an underscore, for example "sv_SE"; only the language
     * when there is no country.
     */
    public String getCombinedISOCode() {
        // Goes through getLanguageISOCode rather than the field, so the language gets the same
        // "en" default as it does there. For example, FLAG_WALES gives "cy_GB", FLAG_SWEDEN gives
        // "sv_SE", and FLAG_TIBET gives just "bo".
        return countryISO == null ? getLanguageISOCode() : getLanguageISOCode() + "_" + countryISO;
    }

    public String getLanguageISOCode() {
        // Never returns null, so callers can concatenate or compare the result without a null
        // check. None of the constants above passes a null language, so each of them returns its
        // own code.
        return languageISO == null ? "en" : languageISO;
    }

    public String getCountryISOCode() {
        // Unlike the language getter, this has no default. It returns null for FLAG_EQUADOR,
        // FLAG_MALEDIVES and FLAG_TIBET, so callers that build strings from it must handle that
        // case.
        return countryISO;
    }

}
