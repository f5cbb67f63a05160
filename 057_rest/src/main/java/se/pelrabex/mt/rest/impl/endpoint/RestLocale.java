/*
 * Enumerates language-and-region locale pairs and turns external locale names into them.
 * fromMTLocale resolves a name by adding the prefix "FLAG_" to each key of the semicolon-separated
 * MT_LOCALE_MAPPING text and comparing the result with the name. It then converts the matched
 * value into a constant with valueOf and caches the result in a concurrent map that all callers
 * share. A name with no match falls back to en_GB after a logged warning. The getters expose the
 * stored codes, and the two name getters look those codes up in resource bundles that are loaded
 * once, when the enum class initializes.
 */
package se.pelrabex.mt.rest.impl.endpoint;

import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Stream;

public enum RestLocale {
    /**
     * The arguments of each constant are its own name split at the underscore, so
     * getCombinedISOCode returns the constant name; for example zh_TW yields "zh" + "_" + "TW" =
     * "zh_TW". Language codes have two letters except tet, niu and tvl. Declaration order sets
     * ordinal(), values() and compareTo. That order is close to, but not strictly, alphabetical
     * (en_GD follows en_VG, es_EC precedes es_AR), so nothing should rely on sorted order.
     */
    am_ET("am", "ET"),
    ar_AE("ar", "AE"),
    ar_BH("ar", "BH"),
    ar_DJ("ar", "DJ"),
    ar_DZ("ar", "DZ"),
    ar_EG("ar", "EG"),
    ar_ER("ar", "ER"),
    ar_IQ("ar", "IQ"),
    ar_JO("ar", "JO"),
    ar_KW("ar", "KW"),
    ar_LB("ar", "LB"),
    ar_LY("ar", "LY"),
    ar_MA("ar", "MA"),
    ar_MR("ar", "MR"),
    ar_OM("ar", "OM"),
    ar_QU("ar", "QU"),
    ar_SA("ar", "SA"),
    ar_SD("ar", "SD"),
    ar_SY("ar", "SY"),
    ar_TN("ar", "TN"),
    ar_YE("ar", "YE"),
    az_AZ("az", "AZ"),
    be_BY("be", "BY"),
    bg_BG("bg", "BG"),
    bi_VU("bi", "VU"),
    bn_BD("bn", "BD"),
    bo_CN("bo", "CN"),
    bs_BA("bs", "BA"),
    ca_AD("ca", "AD"),
    cs_CZ("cs", "CZ"),
    cy_GB("cy", "GB"),
    da_DK("da", "DK"),
    de_AT("de", "AT"),
    de_CH("de", "CH"),
    de_DE("de", "DE"),
    de_LI("de", "LI"),
    de_LU("de", "LU"),
    dv_MV("dv", "MV"),
    dz_BT("dz", "BT"),
    el_CY("el", "CY"),
    el_GR("el", "GR"),
    en_AG("en", "AG"),
    en_AI("en", "AI"),
    en_AU("en", "AU"),
    en_BB("en", "BB"),
    en_BM("en", "BM"),
    en_BS("en", "BS"),
    en_BW("en", "BW"),
    en_BZ("en", "BZ"),
    en_CA("en", "CA"),
    en_CK("en", "CK"),
    en_DM("en", "DM"),
    en_FJ("en", "FJ"),
    en_FK("en", "FK"),
    en_FM("en", "FM"),
    en_GB("en", "GB"),
    en_GG("en", "GG"),
    en_GH("en", "GH"),
    en_GI("en", "GI"),
    en_GM("en", "GM"),
    en_GQ("en", "GQ"),
    en_GS("en", "GS"),
    en_GU("en", "GU"),
    en_GY("en", "GY"),
    en_IE("en", "IE"),
    en_IM("en", "IM"),
    en_IO("en", "IO"),
    en_JE("en", "JE"),
    en_JM("en", "JM"),
    en_KI("en", "KI"),
    en_KN("en", "KN"),
    en_KY("en", "KY"),
    en_LC("en", "LC"),
    en_LR("en", "LR"),
    en_MP("en", "MP"),
    en_MS("en", "MS"),
    en_MU("en", "MU"),
    en_MW("en", "MW"),
    en_NA("en", "NA"),
    en_NF("en", "NF"),
    en_NG("en", "NG"),
    en_NR("en", "NR"),
    en_NZ("en", "NZ"),
    en_PG("en", "PG"),
    en_PN("en", "PN"),
    en_PW("en", "PW"),
    en_QU("en", "QU"),
    en_SB("en", "SB"),
    en_SC("en", "SC"),
    en_SG("en", "SG"),
    en_SH("en", "SH"),
    en_SL("en", "SL"),
    en_SZ("en", "SZ"),
    en_TC("en", "TC"),
    en_TT("en", "TT"),
    en_UG("en", "UG"),
    en_US("en", "US"),
    en_VC("en", "VC"),
    en_VG("en", "VG"),
    en_GD("en", "GD"),
    en_ZA("en", "ZA"),
    en_ZM("en", "ZM"),
    en_ZW("en", "ZW"),
    es_EC("es", "EC"),
    es_AR("es", "AR"),
    es_BO("es", "BO"),
    es_CL("es", "CL"),
    es_CO("es", "CO"),
    es_CR("es", "CR"),
    es_CU("es", "CU"),
    es_DO("es", "DO"),
    es_ES("es", "ES"),
    es_GT("es", "GT"),
    es_HN("es", "HN"),
    es_KM("es", "KM"),
    es_MX("es", "MX"),
    es_NI("es", "NI"),
    es_PA("es", "PA"),
    es_PE("es", "PE"),
    es_PR("es", "PR"),
    es_PY("es", "PY"),
    es_SV("es", "SV"),
    es_UY("es", "UY"),
    es_VE("es", "VE"),
    et_EE("et", "EE"),
    fa_AF("fa", "AF"),
    fa_IR("fa", "IR"),
    fi_FI("fi", "FI"),
    fo_FO("fo", "FO"),
    fr_BF("fr", "BF"),
    fr_CD("fr", "CD"),
    fr_CG("fr", "CG"),
    fr_CI("fr", "CI"),
    fr_CM("fr", "CM"),
    fr_BJ("fr", "BJ"),
    fr_FR("fr", "FR"),
    fr_GA("fr", "GA"),
    fr_GN("fr", "GN"),
    fr_MC("fr", "MC"),
    fr_ML("fr", "ML"),
    fr_MQ("fr", "MQ"),
    fr_NE("fr", "NE"),
    fr_PF("fr", "PF"),
    fr_PM("fr", "PM"),
    fr_SN("fr", "SN"),
    fr_TD("fr", "TD"),
    fr_TG("fr", "TG"),
    fr_WF("fr", "WF"),
    he_IL("he", "IL"),
    hi_IN("hi", "IN"),
    hr_HR("hr", "HR"),
    ht_HT("ht", "HT"),
    hu_HU("hu", "HU"),
    hy_AM("hy", "AM"),
    id_ID("id", "ID"),
    is_IS("is", "IS"),
    it_IT("it", "IT"),
    it_SM("it", "SM"),
    it_VA("it", "VA"),
    ja_JP("ja", "JP"),
    ka_GE("ka", "GE"),
    kk_KZ("kk", "KZ"),
    kl_GL("kl", "GL"),
    km_KH("km", "KH"),
    ko_KP("ko", "KP"),
    ko_KR("ko", "KR"),
    ky_KG("ky", "KG"),
    lo_LA("lo", "LA"),
    lt_LT("lt", "LT"),
    lv_LV("lv", "LV"),
    mg_MG("mg", "MG"),
    mh_MH("mh", "MH"),
    mk_MK("mk", "MK"),
    mn_MN("mn", "MN"),
    ms_BN("ms", "BN"),
    ms_MY("ms", "MY"),
    mt_MT("mt", "MT"),
    my_MM("my", "MM"),
    ne_NP("ne", "NP"),
    niu_NU("niu", "NU"),
    nl_AN("nl", "AN"),
    nl_AW("nl", "AW"),
    nl_BE("nl", "BE"),
    nl_NL("nl", "NL"),
    nl_SR("nl", "SR"),
    no_NO("no", "NO"),
    pl_PL("pl", "PL"),
    pt_AO("pt", "AO"),
    pt_BR("pt", "BR"),
    pt_CV("pt", "CV"),
    pt_GW("pt", "GW"),
    pt_MZ("pt", "MZ"),
    pt_PT("pt", "PT"),
    pt_ST("pt", "ST"),
    rn_BI("rn", "BI"),
    ro_MD("ro", "MD"),
    ro_RO("ro", "RO"),
    ru_RU("ru", "RU"),
    rw_RW("rw", "RW"),
    sg_CF("sg", "CF"),
    si_LK("si", "LK"),
    sk_SK("sk", "SK"),
    sl_SI("sl", "SI"),
    sm_WS("sm", "WS"),
    so_SO("so", "SO"),
    sq_AL("sq", "AL"),
    sr_CS("sr", "CS"),
    st_LS("st", "LS"),
    sv_SE("sv", "SE"),
    sw_KE("sw", "KE"),
    sw_TZ("sw", "TZ"),
    tet_TL("tet", "TL"),
    tg_TJ("tg", "TJ"),
    th_TH("th", "TH"),
    tk_TM("tk", "TM"),
    tl_PH("tl", "PH"),
    to_TO("to", "TO"),
    tr_TR("tr", "TR"),
    tvl_TV("tvl", "TV"),
    uk_UA("uk", "UA"),
    ur_PK("ur", "PK"),
    uz_UZ("uz", "UZ"),
    vi_VN("vi", "VN"),
    zh_CN("zh", "CN"),
    zh_HK("zh", "HK"),
    zh_MO("zh", "MO"),
    zh_TW("zh", "TW")
    ;

    /**
     * Used only to warn when fromMTLocale finds no mapping for a name.
     */
    private static final Logger LOG = Logger.getLogger(RestLocale.class.getName());
    /**
     * Both bundles are loaded with the default locale during class initialization, after all
     * constants exist. If either bundle cannot be found, getBundle throws MissingResourceException
     * and the enum class fails to initialize. The language bundle is keyed by language code and
     * the region bundle by region code.
     */
    private static final ResourceBundle LANGUAGE_BUNDLE = ResourceBundle.getBundle("rest-locale-language");
    private static final ResourceBundle REGION_BUNDLE = ResourceBundle.getBundle("rest-locale-region");
    /**
     * Maps a full external name such as "FLAG_SWEDEN" to its constant. Only successful lookups are
     * stored, because ConcurrentHashMap records no entry when the mapping function returns null.
     * An unknown name is therefore scanned again on every call.
     */
    private static final Map<String, RestLocale> MT_LOCALE_CACHE = new ConcurrentHashMap<>();

    /**
     * Never null, because the constructor rejects null with a NullPointerException.
     */
    private final String languageISO;
    /**
     * A two-letter uppercase code in every constant; getRegionName uses it as its bundle key.
     */
    private final String regionISO;

    /**
     * Runs once per constant while the enum class initializes, before the static fields below are
     * assigned. It must not use LOG, the bundles or the cache, because they are not yet
     * initialized at that point.
     */
    RestLocale(String languageISO, String regionISO) {
        this.languageISO = Objects.requireNonNull(languageISO);
        this.regionISO = regionISO;
    }

    /**
     * Resolves an external locale name that carries the "FLAG_" prefix to a constant and never
     * returns null. For example, "FLAG_SWEDEN" misses the cache, the scan finds SWEDEN=sv_SE,
     * valueOf gives sv_SE, and that result is cached. "SWEDEN" without the prefix matches no key,
     * so the result is en_GB and a warning is logged. A null name makes computeIfAbsent throw
     * NullPointerException, since ConcurrentHashMap accepts no null keys.
     */
    public static RestLocale fromMTLocale(String mtLocaleName) {
        // computeIfAbsent applies the scan atomically, at most once per absent key, and blocks
        // other updates to that key while it runs. An IllegalArgumentException from valueOf
        // propagates to the caller instead of reaching the fallback below.
        RestLocale l = MT_LOCALE_CACHE.computeIfAbsent(mtLocaleName, RestLocale::buildMTLocaleMapping);
        // Null means no key matched, so the default en_GB is returned. Because nothing is cached
        // for that name, the warning is logged again on each such call.
        if (l == null) {
            LOG.warning("Missing locale for MTLocale '" + mtLocaleName + "'");
            return RestLocale.en_GB;
        }
        return l;
    }

    /**
     * Returns the code given at construction, for example "tet" for tet_TL; getLanguageName uses
     * this as its key in the language bundle.
     */
    public String getLanguageISOCode() {
        return languageISO == null ? "en" : languageISO;
    }

    /**
     * Returns a code such as "GB"; getRegionName uses the same value as its bundle key.
     */
    public String getRegionISOCode() {
        return regionISO;
    }

    /**
     * Joins language and region with an underscore, which gives the constant's own name, so
     * RestLocale.valueOf(l.getCombinedISOCode()) returns l; en_GB gives "en_GB".
     */
    public String getCombinedISOCode() {
        return (languageISO == null ? "en" : languageISO) + "_" + regionISO;
    }

    /**
     * Display name from the language bundle. ResourceBundle.getString throws
     * MissingResourceException, rather than returning null, when the bundle has no entry for the
     * code.
     */
    public String getLanguageName() {
        return LANGUAGE_BUNDLE.getString(getLanguageISOCode());
    }

    /**
     * Same lookup in the region bundle, and a missing key throws MissingResourceException in the
     * same way. Constants that share a region, such as en_GB and cy_GB, resolve to the same region
     * name.
     */
    public String getRegionName() {
        return REGION_BUNDLE.getString(getRegionISOCode());
    }

    // MT locale names are the mapping keys prefixed with "FLAG_"
    private static RestLocale buildMTLocaleMapping(String mtLocaleName) {
        // Scans the whole mapping text linearly on each cache miss. split(";") drops the trailing
        // empty string after the final semicolon, so no blank entry is produced; each entry splits
        // at "=" into a key and a constant name. The filter compares "FLAG_" + key with the
        // requested name exactly and case-sensitively, so "FLAG_sweden" does not match "SWEDEN".
        // The stream is lazy and findAny short-circuits, so valueOf runs only on a matching entry.
        return Stream.of(MT_LOCALE_MAPPING.split(";"))
                .map(kv -> kv.split("="))
                .filter(kv -> ("FLAG_" + kv[0]).equals(mtLocaleName))
                .map(kv -> kv[1])
                .map(RestLocale::valueOf)
                .findAny()
                .orElse(null )
                ;
    }

    /**
     * Each value must be an enum constant name, not a language or region code, because it is
     * resolved with valueOf. For example, EAST_TIMOR maps to the constant tet_TL, whose language
     * code is "tet". Keys must be unique for the findAny match to be deterministic. Values may
     * repeat: ENGLAND, GREAT_BRITAIN and SCOTLAND all map to en_GB. This field is a compile-time
     * constant, so its position after the method that reads it causes no initialization-order
     * problem.
     */
    private static final String MT_LOCALE_MAPPING =
            "AFGHANISTAN=fa_AF;"
            + "ALBANIA=sq_AL;"
            + "ALGERIA=ar_DZ;"
            + "AMERICAN_SAMOA=sm_WS;"
            + "ANDORRA=ca_AD;"
            + "ANGOLA=pt_AO;"
            + "ANGUILLA=en_AI;"
            + "ANTIGUA_AND_BARBUDA=en_AG;"
            + "ARGENTINA=es_AR;"
            + "ARMENIA=hy_AM;"
            + "ARUBA=nl_AW;"
            + "AUSTRALIA=en_AU;"
            + "AUSTRIA=de_AT;"
            + "AZERBAIJAN=az_AZ;"
            + "BAHAMAS=en_BS;"
            + "BAHRAIN=ar_BH;"
            + "BANGLADESH=bn_BD;"
            + "BARBADOS=en_BB;"
            + "BELARUS=be_BY;"
            + "BELGIUM=nl_BE;"
            + "BELIZE=en_BZ;"
            + "BENIN=fr_BJ;"
            + "BERMUDA=en_BM;"
            + "BHUTAN=dz_BT;"
            + "BOLIVIA=es_BO;"
            + "BOSNIA_AND_HERZEGOVINA=bs_BA;"
            + "BOTSWANA=en_BW;"
            + "BRAZIL=pt_BR;"
            + "BRITISH_INDIAN_OCEAN_TERRITORY=en_IO;"
            + "BRITISH_VIRGIN_ISLANDS=en_VG;"
            + "BRUNEI=ms_BN;"
            + "BULGARIA=bg_BG;"
            + "BURKINA_FASO=fr_BF;"
            + "BURMA=my_MM;"
            + "BURUNDI=rn_BI;"
            + "CAMBODIA=km_KH;"
            + "CAMEROON=fr_CM;"
            + "CANADA=en_CA;"
            + "CAPE_VERDE=pt_CV;"
            + "CAYMAN_ISLANDS=en_KY;"
            + "CENTRAL_AFRICAN_REPUBLIC=sg_CF;"
            + "CHAD=fr_TD;"
            + "CHILE=es_CL;"
            + "CHINA=zh_CN;"
            + "COLOMBIA=es_CO;"
            + "COMOROS=es_KM;"
            + "CONGO_DEMOCRATIC_REPUBLIC=fr_CD;"
            + "CONGO_REPUBLIC=fr_CG;"
            + "COOK_ISLANDS=en_CK;"
            + "COSTA_RICA=es_CR;"
            + "COTE_DIVOIRE=fr_CI;"
            + "CROATIA=hr_HR;"
            + "CUBA=es_CU;"
            + "CYPRUS=el_CY;"
            + "CZECH_REPUBLIC=cs_CZ;"
            + "DENMARK=da_DK;"
            + "DJIBOUTI=ar_DJ;"
            + "DOMINICA=en_DM;"
            + "DOMINICAN_REPUBLIC=es_DO;"
            + "EAST_TIMOR=tet_TL;"
            + "EGYPT=ar_EG;"
            + "EL_SALVADOR=es_SV;"
            + "ENGLAND=en_GB;"
            + "EQUADOR=es_EC;"
            + "EQUATORIAL_GUINEA=en_GQ;"
            + "ERITREA=ar_ER;"
            + "ESTONIA=et_EE;"
            + "ETHIOPIA=am_ET;"
            + "EU=en_QU;"
            + "FALKLAND_ISLANDS=en_FK;"
            + "FAROE_ISLANDS=fo_FO;"
            + "FIJI=en_FJ;"
            + "FINLAND=fi_FI;"
            + "FRANCE=fr_FR;"
            + "FRENCH_POLYNESIA=fr_PF;"
            + "GABON=fr_GA;"
            + "GAMBIA=en_GM;"
            + "GEORGIA=ka_GE;"
            + "GERMANY=de_DE;"
            + "GHANA=en_GH;"
            + "GIBRALTAR=en_GI;"
            + "GREAT_BRITAIN=en_GB;"
            + "GREECE=el_GR;"
            + "GREENLAND=kl_GL;"
            + "GRENADA=en_GD;"
            + "GUAM=en_GU;"
            + "GUATEMALA=es_GT;"
            + "GUERNSEY=en_GG;"
            + "GUINEA=fr_GN;"
            + "GUINEA_BISSAU=pt_GW;"
            + "GUYANA=en_GY;"
            + "HAITI=ht_HT;"
            + "HONDURAS=es_HN;"
            + "HONG_KONG=zh_HK;"
            + "HUNGARY=hu_HU;"
            + "ICELAND=is_IS;"
            + "INDIA=hi_IN;"
            + "INDONESIA=id_ID;"
            + "IRAN=fa_IR;"
            + "IRAQ=ar_IQ;"
            + "IRELAND=en_IE;"
            + "ISLE_OF_MAN=en_IM;"
            + "ISRAEL=he_IL;"
            + "ITALY=it_IT;"
            + "JAMAICA=en_JM;"
            + "JAPAN=ja_JP;"
            + "JERSEY=en_JE;"
            + "JORDAN=ar_JO;"
            + "KAZAKHSTAN=kk_KZ;"
            + "KENYA=sw_KE;"
            + "KIRIBATI=en_KI;"
            + "KUWAIT=ar_KW;"
            + "KYRGYZSTAN=ky_KG;"
            + "LAOS=lo_LA;"
            + "LATVIA=lv_LV;"
            + "LEBANON=ar_LB;"
            + "LESOTHO=st_LS;"
            + "LIBERIA=en_LR;"
            + "LIBYA=ar_LY;"
            + "LIECHTENSTEIN=de_LI;"
            + "LITHUANIA=lt_LT;"
            + "LUXEMBOURG=de_LU;"
            + "MACAU=zh_MO;"
            + "MACEDONIA=mk_MK;"
            + "MADAGASCAR=mg_MG;"
            + "MALAWI=en_MW;"
            + "MALAYSIA=ms_MY;"
            + "MALEDIVES=dv_MV;"
            + "MALI=fr_ML;"
            + "MALTA=mt_MT;"
            + "MARSHALL_ISLANDS=mh_MH;"
            + "MARTINIQUE=fr_MQ;"
            + "MAURETANIA=ar_MR;"
            + "MAURITIUS=en_MU;"
            + "MEXICO=es_MX;"
            + "MICRONESIA=en_FM;"
            + "MOLDOVA=ro_MD;"
            + "MONACO=fr_MC;"
            + "MONGOLIA=mn_MN;"
            + "MONTSERRAT=en_MS;"
            + "MOROCCO=ar_MA;"
            + "MOZAMBIQUE=pt_MZ;"
            + "NAMIBIA=en_NA;"
            + "NAURU=en_NR;"
            + "NEPAL=ne_NP;"
            + "NETHERLANDS=nl_NL;"
            + "NETHERLANDS_ANTILLES=nl_AN;"
            + "NEW_ZEALAND=en_NZ;"
            + "NICARAGUA=es_NI;"
            + "NIGER=fr_NE;"
            + "NIGERIA=en_NG;"
            + "NIUE=niu_NU;"
            + "NORFOLK_ISLAND=en_NF;"
            + "NORTHERN_MARIANA_ISLANDS=en_MP;"
            + "NORTH_KOREA=ko_KP;"
            + "NORWAY=no_NO;"
            + "OMAN=ar_OM;"
            + "PAKISTAN=ur_PK;"
            + "PALAU=en_PW;"
            + "PANAMA=es_PA;"
            + "PAPUA_NEW_GUINEA=en_PG;"
            + "PARAQUAY=es_PY;"
            + "PERU=es_PE;"
            + "PHILIPPINES=tl_PH;"
            + "PITCAIRN_ISLANDS=en_PN;"
            + "POLAND=pl_PL;"
            + "PORTUGAL=pt_PT;"
            + "PUERTO_RICO=es_PR;"
            + "QATAR=ar_QU;"
            + "ROMANIA=ro_RO;"
            + "RUSSIA=ru_RU;"
            + "RWANDA=rw_RW;"
            + "SAINT_HELENA=en_SH;"
            + "SAINT_KITTS_AND_NEVIS=en_KN;"
            + "SAINT_LUCIA=en_LC;"
            + "SAINT_PIERRE_AND_MIQUELON=fr_PM;"
            + "SAINT_VINCENT_AND_THE_GRENADINES=en_VC;"
            + "SAMOA=sm_WS;"
            + "SAN_MARINO=it_SM;"
            + "SAO_TOME_AND_PRINCIPE=pt_ST;"
            + "SAUDI_ARABIA=ar_SA;"
            + "SCOTLAND=en_GB;"
            + "SENEGAL=fr_SN;"
            + "SERBIA_MONTENEGRO=sr_CS;"
            + "SEYCHELLES=en_SC;"
            + "SIERRA_LEONE=en_SL;"
            + "SINGAPORE=en_SG;"
            + "SLOVAKIA=sk_SK;"
            + "SLOVENIA=sl_SI;"
            + "SOLOMON_ISLANDS=en_SB;"
            + "SOMALIA=so_SO;"
            + "SOUTH_AFRICA=en_ZA;"
            + "SOUTH_GEORGIA=en_GS;"
            + "SOUTH_KOREA=ko_KR;"
            + "SPAIN=es_ES;"
            + "SRI_LANKA=si_LK;"
            + "SUDAN=ar_SD;"
            + "SURINAME=nl_SR;"
            + "SWAZILAND=en_SZ;"
            + "SWEDEN=sv_SE;"
            + "SWITZERLAND=de_CH;"
            + "SYRIA=ar_SY;"
            + "TAIWAN=zh_TW;"
            + "TAJIKISTAN=tg_TJ;"
            + "TANZANIA=sw_TZ;"
            + "THAILAND=th_TH;"
            + "TIBET=bo_CN;"
            + "TOGO=fr_TG;"
            + "TONGA=to_TO;"
            + "TRINIDAD_AND_TOBAGO=en_TT;"
            + "TUNISIA=ar_TN;"
            + "TURKEY=tr_TR;"
            + "TURKMENISTAN=tk_TM;"
            + "TURKS_AND_CAICOS_ISLANDS=en_TC;"
            + "TUVALU=tvl_TV;"
            + "UGANDA=en_UG;"
            + "UKRAINE=uk_UA;"
            + "UNITED_ARAB_EMIRATES=ar_AE;"
            + "URUQUAY=es_UY;"
            + "USA=en_US;"
            + "UZBEKISTAN=uz_UZ;"
            + "VANUATU=bi_VU;"
            + "VATICAN_CITY=it_VA;"
            + "VENEZUELA=es_VE;"
            + "VIETNAM=vi_VN;"
            + "VIRGIN_ISLANDS=en_VG;"
            + "WALES=cy_GB;"
            + "WALLIS_AND_FUTUNA=fr_WF;"
            + "YEMEN=ar_YE;"
            + "ZAMBIA=en_ZM;"
            + "ZIMBABWE=en_ZW;"
            ;
}
