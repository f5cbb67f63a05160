/*
 * Resolves the languages of one repository to live locale objects by matching each language's flag
 * icon against a fixed table of flag names and locale codes, and converts a locale code back to a
 * flag name. The public constructors reach the repository from a model context or a snapshot, then
 * the private one fills two lookup maps once. The maps are written only during construction, and
 * the getters only read them. The static flagFrom reads the same table in the opposite direction
 * and touches no instance state.
 */
package se.pelrabex.mt.backend.ejb.beans.live;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import se.pelrabex.mt.backend.dto.live.MtbLiveLocaleDto;
import se.pelrabex.mt.backend.web.db.entities.ModelContextEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity;

/**
 * Instances cover only the languages whose icon matches a table entry; other languages are left
 * out without error.
 */
public class LiveLocales {

  /**
   * Keyed by the language's numeric id; it holds the same locale objects as the map keyed by UUID.
   */
  private Map<Long, MtbLiveLocaleDto> localesById = new HashMap<>();
  /**
   * Keyed by the language UUID parsed from its string form. It is filled in the same step as the
   * id map, so both maps cover the same languages.
   */
  private Map<UUID, MtbLiveLocaleDto> localesByUuid = new HashMap<>();

  // Flag name (without the "FLAG_" prefix) to locale code, as "NAME=locale;" pairs
  private static final String MT_LOCALE_MAPPING =
      "AFGHANISTAN=fa_AF;" +
      "ALBANIA=sq_AL;" +
      "ALGERIA=ar_DZ;" +
      "AMERICAN_SAMOA=sm_WS;" +
      "ANDORRA=ca_AD;" +
      "ANGOLA=pt_AO;" +
      "ANGUILLA=en_AI;" +
      "ANTIGUA_AND_BARBUDA=en_AG;" +
      "ARGENTINA=es_AR;" +
      "ARMENIA=hy_AM;" +
      "ARUBA=nl_AW;" +
      "AUSTRALIA=en_AU;" +
      "AUSTRIA=de_AT;" +
      "AZERBAIJAN=az_AZ;" +
      "BAHAMAS=en_BS;" +
      "BAHRAIN=ar_BH;" +
      "BANGLADESH=bn_BD;" +
      "BARBADOS=en_BB;" +
      "BELARUS=be_BY;" +
      "BELGIUM=nl_BE;" +
      "BELIZE=en_BZ;" +
      "BENIN=fr_BJ;" +
      "BERMUDA=en_BM;" +
      "BHUTAN=dz_BT;" +
      "BOLIVIA=es_BO;" +
      "BOSNIA_AND_HERZEGOVINA=bs_BA;" +
      "BOTSWANA=en_BW;" +
      "BRAZIL=pt_BR;" +
      "BRITISH_INDIAN_OCEAN_TERRITORY=en_IO;" +
      "BRITISH_VIRGIN_ISLANDS=en_VG;" +
      "BRUNEI=ms_BN;" +
      "BULGARIA=bg_BG;" +
      "BURKINA_FASO=fr_BF;" +
      "BURMA=my_MM;" +
      "BURUNDI=rn_BI;" +
      "CAMBODIA=km_KH;" +
      "CAMEROON=fr_CM;" +
      "CANADA=en_CA;" +
      "CAPE_VERDE=pt_CV;" +
      "CAYMAN_ISLANDS=en_KY;" +
      "CENTRAL_AFRICAN_REPUBLIC=sg_CF;" +
      "CHAD=fr_TD;" +
      "CHILE=es_CL;" +
      "CHINA=zh_CN;" +
      "COLOMBIA=es_CO;" +
      "COMOROS=es_KM;" +
      "CONGO_DEMOCRATIC_REPUBLIC=fr_CD;" +
      "CONGO_REPUBLIC=fr_CG;" +
      "COOK_ISLANDS=en_CK;" +
      "COSTA_RICA=es_CR;" +
      "COTE_DIVOIRE=fr_CI;" +
      "CROATIA=hr_HR;" +
      "CUBA=es_CU;" +
      "CYPRUS=el_CY;" +
      "CZECH_REPUBLIC=cs_CZ;" +
      "DENMARK=da_DK;" +
      "DJIBOUTI=ar_DJ;" +
      "DOMINICA=en_DM;" +
      "DOMINICAN_REPUBLIC=es_DO;" +
      "EAST_TIMOR=tet_TL;" +
      "EGYPT=ar_EG;" +
      "EL_SALVADOR=es_SV;" +
      "ENGLAND=en_GB;" +
      "EQUADOR=es_EC;" +
      "EQUATORIAL_GUINEA=en_GQ;" +
      "ERITREA=ar_ER;" +
      "ESTONIA=et_EE;" +
      "ETHIOPIA=am_ET;" +
      "EU=en_QU;" +
      "FALKLAND_ISLANDS=en_FK;" +
      "FAROE_ISLANDS=fo_FO;" +
      "FIJI=en_FJ;" +
      "FINLAND=fi_FI;" +
      "FRANCE=fr_FR;" +
      "FRENCH_POLYNESIA=fr_PF;" +
      "GABON=fr_GA;" +
      "GAMBIA=en_GM;" +
      "GEORGIA=ka_GE;" +
      "GERMANY=de_DE;" +
      "GHANA=en_GH;" +
      "GIBRALTAR=en_GI;" +
      "GREAT_BRITAIN=en_GB;" +
      "GREECE=el_GR;" +
      "GREENLAND=kl_GL;" +
      "GRENADA=en_GD;" +
      "GUAM=en_GU;" +
      "GUATEMALA=es_GT;" +
      "GUERNSEY=en_GG;" +
      "GUINEA=fr_GN;" +
      "GUINEA_BISSAU=pt_GW;" +
      "GUYANA=en_GY;" +
      "HAITI=ht_HT;" +
      "HONDURAS=es_HN;" +
      "HONG_KONG=zh_HK;" +
      "HUNGARY=hu_HU;" +
      "ICELAND=is_IS;" +
      "INDIA=hi_IN;" +
      "INDONESIA=id_ID;" +
      "IRAN=fa_IR;" +
      "IRAQ=ar_IQ;" +
      "IRELAND=en_IE;" +
      "ISLE_OF_MAN=en_IM;" +
      "ISRAEL=he_IL;" +
      "ITALY=it_IT;" +
      "JAMAICA=en_JM;" +
      "JAPAN=ja_JP;" +
      "JERSEY=en_JE;" +
      "JORDAN=ar_JO;" +
      "KAZAKHSTAN=kk_KZ;" +
      "KENYA=sw_KE;" +
      "KIRIBATI=en_KI;" +
      "KUWAIT=ar_KW;" +
      "KYRGYZSTAN=ky_KG;" +
      "LAOS=lo_LA;" +
      "LATVIA=lv_LV;" +
      "LEBANON=ar_LB;" +
       "LESOTHO=st_LS;" +
      "LIBERIA=en_LR;" +
      "LIBYA=ar_LY;" +
      "LIECHTENSTEIN=de_LI;" +
      "LITHUANIA=lt_LT;" +
      "LUXEMBOURG=de_LU;" +
      "MACAU=zh_MO;" +
      "MACEDONIA=mk_MK;" +
      "MADAGASCAR=mg_MG;" +
      "MALAWI=en_MW;" +
      "MALAYSIA=ms_MY;" +
      "MALEDIVES=dv_MV;" +
      "MALI=fr_ML;" +
      "MALTA=mt_MT;" +
      "MARSHALL_ISLANDS=mh_MH;" +
      "MARTINIQUE=fr_MQ;" +
       "MAURETANIA=ar_MR;" +
      "MAURITIUS=en_MU;" +
      "MEXICO=es_MX;" +
      "MICRONESIA=en_FM;" +
      "MOLDOVA=ro_MD;" +
      "MONACO=fr_MC;" +
      "MONGOLIA=mn_MN;" +
      "MONTSERRAT=en_MS;" +
      "MOROCCO=ar_MA;" +
      "MOZAMBIQUE=pt_MZ;" +
      "NAMIBIA=en_NA;" +
      "NAURU=en_NR;" +
      "NEPAL=ne_NP;" +
      "NETHERLANDS=nl_NL;" +
      "NETHERLANDS_ANTILLES=nl_AN;" +
      "NEW_ZEALAND=en_NZ;" +
      "NICARAGUA=es_NI;" +
      "NIGER=fr_NE;" +
      "NIGERIA=en_NG;" +
      "NIUE=niu_NU;" +
      "NORFOLK_ISLAND=en_NF;" +
      "NORTHERN_MARIANA_ISLANDS=en_MP;" +
      "NORTH_KOREA=ko_KP;" +
      "NORWAY=no_NO;" +
      "OMAN=ar_OM;" +
      "PAKISTAN=ur_PK;" +
      "PALAU=en_PW;" +
      "PANAMA=es_PA;" +
      "PAPUA_NEW_GUINEA=en_PG;" +
      "PARAQUAY=es_PY;" +
      "PERU=es_PE;" +
      "PHILIPPINES=tl_PH;" +
      "PITCAIRN_ISLANDS=en_PN;" +
      "POLAND=pl_PL;" +
      "PORTUGAL=pt_PT;" +
      "PUERTO_RICO=es_PR;" +
      "QATAR=ar_QU;" +
      "ROMANIA=ro_RO;" +
      "RUSSIA=ru_RU;" +
      "RWANDA=rw_RW;" +
      "SAINT_HELENA=en_SH;" +
      "SAINT_KITTS_AND_NEVIS=en_KN;" +
      "SAINT_LUCIA=en_LC;" +
      "SAINT_PIERRE_AND_MIQUELON=fr_PM;" +
      "SAINT_VINCENT_AND_THE_GRENADINES=en_VC;" +
      "SAMOA=sm_WS;" +
      "SAN_MARINO=it_SM;" +
      "SAO_TOME_AND_PRINCIPE=pt_ST;" +
      "SAUDI_ARABIA=ar_SA;" +
      "SCOTLAND=en_GB;" +
      "SENEGAL=fr_SN;" +
       "SERBIA_MONTENEGRO=sr_CS;" +
      "SEYCHELLES=en_SC;" +
      "SIERRA_LEONE=en_SL;" +
      "SINGAPORE=en_SG;" +
      "SLOVAKIA=sk_SK;" +
      "SLOVENIA=sl_SI;" +
      "SOLOMON_ISLANDS=en_SB;" +
      "SOMALIA=so_SO;" +
      "SOUTH_AFRICA=en_ZA;" +
       "SOUTH_GEORGIA=en_GS;" +
      "SOUTH_KOREA=ko_KR;" +
      "SPAIN=es_ES;" +
      "SRI_LANKA=si_LK;" +
      "SUDAN=ar_SD;" +
      "SURINAME=nl_SR;" +
      "SWAZILAND=en_SZ;" +
      "SWEDEN=sv_SE;" +
      "SWITZERLAND=de_CH;" +
      "SYRIA=ar_SY;" +
      "TAIWAN=zh_TW;" +
      "TAJIKISTAN=tg_TJ;" +
      "TANZANIA=sw_TZ;" +
      "THAILAND=th_TH;" +
      "TIBET=bo_CN;" +
      "TOGO=fr_TG;" +
      "TONGA=to_TO;" +
      "TRINIDAD_AND_TOBAGO=en_TT;" +
      "TUNISIA=ar_TN;" +
      "TURKEY=tr_TR;" +
      "TURKMENISTAN=tk_TM;" +
      "TURKS_AND_CAICOS_ISLANDS=en_TC;" +
      "TUVALU=tvl_TV;" +
      "UGANDA=en_UG;" +
      "UKRAINE=uk_UA;" +
      "UNITED_ARAB_EMIRATES=ar_AE;" +
      "URUQUAY=es_UY;" +
      "USA=en_US;" +
      "UZBEKISTAN=uz_UZ;" +
      "VANUATU=bi_VU;" +
      "VATICAN_CITY=it_VA;" +
      "VENEZUELA=es_VE;" +
      "VIETNAM=vi_VN;" +
      "VIRGIN_ISLANDS=en_VI;" +
      "WALES=cy_GB;" +
      "WALLIS_AND_FUTUNA=fr_WF;" +
      "YEMEN=ar_YE;" +
      "ZAMBIA=en_ZM;" +
      "ZIMBABWE=en_ZW;";

  /**
   * Reaches the repository through the model context, so a null context or a null repository fails
   * with a NullPointerException.
   */
  public LiveLocales(ModelContextEntity modelContext) {
    this(modelContext.getRepositoryEntity());
  }

  /**
   * Reads the repository from the snapshot and builds from its language list in the same way as
   * the model-context constructor.
   */
  public LiveLocales(SnapshotEntity workspace) {
    this(workspace.getRepository());
  }

  /**
   * For each language, splits the table on ";" and each pair on "=", then looks for the entry
   * whose name with the "FLAG_" prefix equals the icon. For example, an icon of "FLAG_SWEDEN"
   * yields "sv_SE". The table is split again for every language, and a language with no match is
   * skipped.
   */
  private LiveLocales(RepositoryEntity repo) {
    repo.getLanguages().forEach(
        language ->
          Stream.of(MT_LOCALE_MAPPING.split(";"))
                .map(kv -> kv.split("="))
                .filter(kv -> ("FLAG_" + kv[0]).equals(language.getIcon()))
                .map(kv -> kv[1])
                .findAny()
                .ifPresent(
                    locale -> {
                      // valueOf receives the code exactly as written in the table, such as
                      // "en_GB".
                      var dto = MtbLiveLocaleDto.valueOf(locale);
                      // The long id is boxed as the map key, so a later lookup must pass the same
                      // numeric value.
                      this.localesById.put(language.getId(), dto);
                      // UUID.fromString throws IllegalArgumentException if the stored UUID string
                      // is malformed, which aborts construction partway through.
                      this.localesByUuid.put(UUID.fromString(language.getUuid()), dto);
                    })
    );
  }

  /**
   * Returns null when the id was not mapped, either because the language does not belong to this
   * repository or because its icon had no table entry.
   */
  public MtbLiveLocaleDto getLocale(long languageId) {
    return localesById.get(languageId);
  }

  /**
   * Returns null for unknown UUIDs, just like the id lookup.
   */
  public MtbLiveLocaleDto getLocale(UUID languageUuid) {
    return localesByUuid.get(languageUuid);
  }

  /**
   * Returns a new set built from the values of the id map, so changing the returned set leaves the
   * lookups unchanged. Two entries count as one if the locale objects are equal under their own
   * equals.
   */
  public Set<MtbLiveLocaleDto> getLocales() {
    return new HashSet<>(localesById.values());
  }

  /**
   * Maps a locale code back to its flag name, for example "sv_se" to "FLAG_SWEDEN". Because the
   * comparison ignores case, any capitalisation of a listed code is accepted.
   */
  public static String flagFrom(String locale) {
    // Guards before the stream so that a null code produces the same exception type as an unknown
    // code.
    if(locale == null) throw new IllegalArgumentException("locale cannot be null");
    // Both sides are lower-cased with Locale.ROOT, so the match does not depend on the default
    // locale. Some codes belong to several names: "en_GB" is listed for ENGLAND, GREAT_BRITAIN and
    // SCOTLAND. With findAny, any one of those flag names may be returned. A code with no entry
    // throws IllegalArgumentException.
    return Stream.of(MT_LOCALE_MAPPING.split(";"))
                 .map(kv -> kv.split("="))
                 .filter(kv -> kv[1].toLowerCase(Locale.ROOT).equals(locale.toLowerCase(Locale.ROOT)))
                 .map(kv -> "FLAG_" + kv[0])
                 .findAny()
                 .orElseThrow(
                     () -> new IllegalArgumentException("No such locale: " + locale)
                 );
  }

}
