/*
 * JPA entity for one row of the user_language table, which describes a language belonging to a
 * repository. The language's flag is stored as an icon string, and the code converts it to and
 * from a Locale by searching the MT_LOCALE_MAPPING table of COUNTRY=lang_COUNTRY pairs. A fresh
 * uuid is written just before the first insert. Equality and hashing use id and uuid together.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import se.pelrabex.mt.backend.web.utils.EmptyString;
import se.pelrabex.mt.backend.web.utils.LanguageFlagIconHelper;

/**
 *
 *         Entity class for languages.
 *
 */

@Entity
@Table(name = "user_language")
public class LanguageEntity implements Serializable {

  /**
   * Ids come from the id_gen table, from the row whose table_id is USER_LANGUAGE, starting at 0,
   * so other entities can share that table through their own rows.
   */
  @Id
  @Column(name = "id")
  @TableGenerator(name = "Language", table = "id_gen", pkColumnName = "table_id",
      valueColumnName = "id", pkColumnValue = "USER_LANGUAGE", initialValue = 0)
  @GeneratedValue(generator = "Language")
  private Long id;

  /**
   * Assigned by onCreate on persist; any value set earlier through setUuid is replaced at that
   * point.
   */
  @Column(name = "uuid")
  private String uuid;

  @Column(name = "language_name")
  private String name = "";

  /**
   * The default FLAG_GREAT_BRITAIN has an entry in MT_LOCALE_MAPPING, so getLocale on a new entity
   * returns en_GB instead of throwing.
   */
  @Column(name = "ikon")
  private String icon = "FLAG_GREAT_BRITAIN";

  @Column(name = "iso")
  private String iso;

  @Column(name = "is_default")
  private boolean defaultLanguage = false;

  /**
   * Lazy association that owns the fk_repository foreign key; JPA writes the column from this
   * field.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fk_repository")
  private RepositoryEntity repositoryEntity;

  /**
   * Read-only mirror of the same fk_repository column. It is filled when the row is loaded and is
   * not updated by setRepositoryEntity, so it can be stale until the entity is reloaded.
   */
  @Column(name = "fk_repository", insertable = false, updatable = false)
  private Long repositoryID;

  @Column(name = "hyphen_dict")
  private String hyphenationDictionary = null;

  public LanguageEntity() {
  }

  /**
   * The locale argument is not stored directly; it goes through setIcon, which converts it with
   * LanguageFlagIconHelper.
   */
  public LanguageEntity(String name, String locale, String hyphDict) {
    this();
    this.name = name;
    setIcon(locale);
    this.hyphenationDictionary = hyphDict;
  }

  /**
   * Runs once, before the first insert, so every stored row gets a random UUID even if the caller
   * never set one.
   */
  @PrePersist
  public void onCreate() {
    this.uuid = UUID.randomUUID().toString();
  }

  public boolean isDefaultLanguage() {
    return defaultLanguage;
  }

  public void setDefaultLanguage(boolean defaultLanguage) {
    this.defaultLanguage = defaultLanguage;
  }

  public Long getId() {
    return this.id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = LanguageFlagIconHelper.toStoredIconName(icon);
  }

  public String getName() {
    return EmptyString.value(this.name);
  }

  public void setName(String name) {
    this.name = name;
  }

  public RepositoryEntity getRepositoryEntity() {
    return repositoryEntity;
  }

  public void setRepositoryEntity(RepositoryEntity repositoryEntity) {
    this.repositoryEntity = repositoryEntity;
  }

  public String getHyphenationDictionary() {
    return EmptyString.value(hyphenationDictionary);
  }

  public void setHyphenationDictionary(String hypDict) {
    this.hyphenationDictionary = hypDict;
  }

  public String getUuid() {
    return EmptyString.value(uuid);
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  /**
   * Throws IllegalArgumentException when icon has no entry in the mapping, and also when it is
   * null, which setIcon or setLocale could leave behind.
   */
  public Locale getLocale() {
    return getLocaleFromIcon(icon);
  }

  /**
   * Writes icon directly, without the LanguageFlagIconHelper step that setIcon applies, and throws
   * IllegalArgumentException for locales that are not in the mapping.
   */
  public void setLocale(Locale locale) {
    this.icon = getIconFromLocale(locale);
  }

  public String getIso() {
    return iso;
  }

  public void setIso(String iso) {
    this.iso = iso;
  }

  /**
   * Two unsaved entities with null id and null uuid compare equal, because Objects.equals treats
   * two nulls as equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final LanguageEntity other = (LanguageEntity) obj;
    if (!Objects.equals(this.id, other.id)) {
      return false;
    }
    if (!Objects.equals(this.uuid, other.uuid)) {
      return false;
    }
    return true;
  }

  /**
   * Uses the same two fields as equals, so equal entities hash alike; the value changes once
   * persisting assigns id and uuid.
   */
  @Override
  public int hashCode() {
    int hash = 7;
    hash = 47 * hash + (this.id != null ? this.id.hashCode() : 0);
    hash = 47 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
    return hash;
  }

  @Override
  public String toString() {
    // Leaves out repositoryEntity, so printing never touches the lazy association, and also leaves
    // out icon.
    return "LanguageEntity{" + "id=" + id + ", uuid='" + uuid + '\'' + ", name='" + name + '\''
        + ", iso='" + iso + '\'' + ", defaultLanguage=" + defaultLanguage + ", repositoryID="
        + repositoryID + ", hyphenationDictionary='" + hyphenationDictionary + '\'' + '}';
  }

  /**
   * Entries are separated by ';' and each splits on '=' into a name and a language_COUNTRY code.
   * Some codes occur under several names: en_GB under ENGLAND, GREAT_BRITAIN and SCOTLAND, sm_WS
   * under AMERICAN_SAMOA and SAMOA, and en_VG under BRITISH_VIRGIN_ISLANDS and VIRGIN_ISLANDS. The
   * trailing ';' creates no empty entry, because String.split drops trailing empty strings.
   */
  final static String MT_LOCALE_MAPPING =
      "AFGHANISTAN=fa_AF;ALBANIA=sq_AL;ALGERIA=ar_DZ;AMERICAN_SAMOA=sm_WS;ANDORRA=ca_AD;ANGOLA=pt_AO;ANGUILLA=en_AI;" +
      "ANTIGUA_AND_BARBUDA=en_AG;ARGENTINA=es_AR;ARMENIA=hy_AM;ARUBA=nl_AW;AUSTRALIA=en_AU;AUSTRIA=de_AT;" +
      "AZERBAIJAN=az_AZ;BAHAMAS=en_BS;BAHRAIN=ar_BH;BANGLADESH=bn_BD;BARBADOS=en_BB;BELARUS=be_BY;" +
      "BELGIUM=nl_BE;BELIZE=en_BZ;BENIN=fr_BJ;BERMUDA=en_BM;BHUTAN=dz_BT;BOLIVIA=es_BO;" +
      "BOSNIA_AND_HERZEGOVINA=bs_BA;BOTSWANA=en_BW;BRAZIL=pt_BR;BRITISH_INDIAN_OCEAN_TERRITORY=en_IO;" +
      "BRITISH_VIRGIN_ISLANDS=en_VG;BRUNEI=ms_BN;BULGARIA=bg_BG;BURKINA_FASO=fr_BF;BURMA=my_MM;BURUNDI=rn_BI;" +
      "CAMBODIA=km_KH;CAMEROON=fr_CM;CANADA=en_CA;CAPE_VERDE=pt_CV;CAYMAN_ISLANDS=en_KY;CENTRAL_AFRICAN_REPUBLIC=sg_CF;" +
      "CHAD=fr_TD;CHILE=es_CL;CHINA=zh_CN;COLOMBIA=es_CO;COMOROS=es_KM;CONGO_DEMOCRATIC_REPUBLIC=fr_CD;" +
      "CONGO_REPUBLIC=fr_CG;COOK_ISLANDS=en_CK;COSTA_RICA=es_CR;" + "COTE_DIVOIRE=fr_CI;CROATIA=hr_HR;CUBA=es_CU;" +
      "CYPRUS=el_CY;CZECH_REPUBLIC=cs_CZ;DENMARK=da_DK;DJIBOUTI=ar_DJ;DOMINICA=en_DM;DOMINICAN_REPUBLIC=es_DO;" +
      "EAST_TIMOR=tet_TL;EGYPT=ar_EG;EL_SALVADOR=es_SV;ENGLAND=en_GB;EQUADOR=es_EC;EQUATORIAL_GUINEA=en_GQ;" +
      "ERITREA=ar_ER;ESTONIA=et_EE;ETHIOPIA=am_ET;EU=en_QU;FALKLAND_ISLANDS=en_FK;FAROE_ISLANDS=fo_FO;" +
      "FIJI=en_FJ;FINLAND=fi_FI;FRANCE=fr_FR;FRENCH_POLYNESIA=fr_PF;GABON=fr_GA;GAMBIA=en_GM;GEORGIA=ka_GE;" +
      "GERMANY=de_DE;GHANA=en_GH;GIBRALTAR=en_GI;GREAT_BRITAIN=en_GB;GREECE=el_GR;GREENLAND=kl_GL;GRENADA=en_GD;" +
      "GUAM=en_GU;GUATEMALA=es_GT;GUERNSEY=en_GG;GUINEA=fr_GN;GUINEA_BISSAU=pt_GW;GUYANA=en_GY;HAITI=ht_HT;" +
      "HONDURAS=es_HN;HONG_KONG=zh_HK;HUNGARY=hu_HU;ICELAND=is_IS;INDIA=hi_IN;INDONESIA=id_ID;IRAN=fa_IR;" +
      "IRAQ=ar_IQ;IRELAND=en_IE;ISLE_OF_MAN=en_IM;ISRAEL=he_IL;ITALY=it_IT;JAMAICA=en_JM;JAPAN=ja_JP;" +
      "JERSEY=en_JE;JORDAN=ar_JO;KAZAKHSTAN=kk_KZ;KENYA=sw_KE;KIRIBATI=en_KI;KUWAIT=ar_KW;" + "KYRGYZSTAN=ky_KG;" +
      "LAOS=lo_LA;LATVIA=lv_LV;LEBANON=ar_LB;LESOTHO=st_LS;LIBERIA=en_LR;LIBYA=ar_LY;LIECHTENSTEIN=de_LI;LITHUANIA=lt_LT;" +
      "LUXEMBOURG=de_LU;MACAU=zh_MO;MACEDONIA=mk_MK;MADAGASCAR=mg_MG;MALAWI=en_MW;" +
      "MALAYSIA=ms_MY;MALEDIVES=dv_MV;MALI=fr_ML;MALTA=mt_MT;MARSHALL_ISLANDS=mh_MH;MARTINIQUE=fr_MQ;MAURETANIA=ar_MR;MAURITIUS=en_MU;MEXICO=es_MX;MICRONESIA=en_FM;MOLDOVA=ro_MD;MONACO=fr_MC;MONGOLIA=mn_MN;MONTSERRAT=en_MS;MOROCCO=ar_MA;MOZAMBIQUE=pt_MZ;NAMIBIA=en_NA;NAURU=en_NR;NEPAL=ne_NP;NETHERLANDS=nl_NL;NETHERLANDS_ANTILLES=nl_AN;NEW_ZEALAND=en_NZ;NICARAGUA=es_NI;NIGER=fr_NE;NIGERIA=en_NG;NIUE=niu_NU;NORFOLK_ISLAND=en_NF;NORTHERN_MARIANA_ISLANDS=en_MP;NORTH_KOREA=ko_KP;NORWAY=no_NO;OMAN=ar_OM;PAKISTAN=ur_PK;PALAU=en_PW;PANAMA=es_PA;PAPUA_NEW_GUINEA=en_PG;PARAQUAY=es_PY;PERU=es_PE;PHILIPPINES=tl_PH;PITCAIRN_ISLANDS=en_PN;POLAND=pl_PL;PORTUGAL=pt_PT;PUERTO_RICO=es_PR;QATAR=ar_QU;ROMANIA=ro_RO;RUSSIA=ru_RU;RWANDA=rw_RW;SAINT_HELENA=en_SH;SAINT_KITTS_AND_NEVIS=en_KN;SAINT_LUCIA=en_LC;SAINT_PIERRE_AND_MIQUELON=fr_PM;SAINT_VINCENT_AND_THE_GRENADINES=en_VC;SAMOA=sm_WS;SAN_MARINO=it_SM;SAO_TOME_AND_PRINCIPE=pt_ST;SAUDI_ARABIA=ar_SA;SCOTLAND=en_GB;SENEGAL=fr_SN;SERBIA_MONTENEGRO=sr_CS;SEYCHELLES=en_SC;SIERRA_LEONE=en_SL;SINGAPORE=en_SG;SLOVAKIA=sk_SK;SLOVENIA=sl_SI;SOLOMON_ISLANDS=en_SB;SOMALIA=so_SO;SOUTH_AFRICA=en_ZA;SOUTH_GEORGIA=en_GS;SOUTH_KOREA=ko_KR;SPAIN=es_ES;SRI_LANKA=si_LK;SUDAN=ar_SD;SURINAME=nl_SR;SWAZILAND=en_SZ;SWEDEN=sv_SE;SWITZERLAND=de_CH;SYRIA=ar_SY;TAIWAN=zh_TW;TAJIKISTAN=tg_TJ;TANZANIA=sw_TZ;THAILAND=th_TH;TIBET=bo_CN;TOGO=fr_TG;TONGA=to_TO;TRINIDAD_AND_TOBAGO=en_TT;TUNISIA=ar_TN;TURKEY=tr_TR;TURKMENISTAN=tk_TM;TURKS_AND_CAICOS_ISLANDS=en_TC;TUVALU=tvl_TV;UGANDA=en_UG;UKRAINE=uk_UA;UNITED_ARAB_EMIRATES=ar_AE;URUQUAY=es_UY;USA=en_US;UZBEKISTAN=uz_UZ;VANUATU=bi_VU;VATICAN_CITY=it_VA;VENEZUELA=es_VE;VIETNAM=vi_VN;VIRGIN_ISLANDS=en_VG;WALES=cy_GB;WALLIS_AND_FUTUNA=fr_WF;YEMEN=ar_YE;ZAMBIA=en_ZM;ZIMBABWE=en_ZW;";

  /**
   * @param icon the icon name, not <code>null</code> allowed
   * @return the {@link Locale} matching the given icon name (never <code>null</code> - an {@link IllegalArgumentException} is thrown if no match is found)
   * @throws IllegalArgumentException if there is no matching Locale for the given icon, or the icon parameter is null
   */
  private static Locale getLocaleFromIcon(String icon) {
    // Get all name=locale pairs from the Map string
    if (icon == null) {
      throw new IllegalArgumentException("icon can not be null");
    }
    // A linear scan on every call. For example, "FLAG_SWEDEN" matches SWEDEN=sv_SE, which becomes
    // Locale.of("sv", "SE"). The icon must carry the FLAG_ prefix, because the table keys do not.
    return Stream.of(MT_LOCALE_MAPPING.split(";")).map(kv -> kv.split("="))
        .filter(kv -> ("FLAG_" + kv[0]).equals(icon))
        .map(kv -> kv[1])
        .map(langAndCountryStr -> langAndCountryStr.split("_"))
        .map(langAndCountryPair -> Locale.of(langAndCountryPair[0], langAndCountryPair[1]))
        .findAny()
        .orElseThrow(() -> new IllegalArgumentException("No locale found for icon '" + icon + "'"));
  }

  /**
   * @param locale the {@link Locale} to find a matching icon name for, not <code>null</code> allowed
   * @return the icon name matching the given locale
   * @throws IllegalArgumentException if no icon exists for the Locale specified, or the locale parameter is <code>null</code>
   */
  private static String getIconFromLocale(Locale locale) {
    if (locale == null) {
      throw new IllegalArgumentException("locale can not be null");
    }
    // A locale without a country yields a key such as "en_", which matches no entry and leads to
    // the exception below.
    final var langAndCountryStr = locale.getLanguage() + "_" + locale.getCountry();
    // Where several names share a code, findAny may return any of them. For example, en_GB can
    // come back as FLAG_ENGLAND, FLAG_GREAT_BRITAIN or FLAG_SCOTLAND, so the round trip from icon
    // to locale and back need not return the same icon.
    return Stream.of(MT_LOCALE_MAPPING.split(";")).map(kv -> kv.split("="))
        .filter(kv -> kv[1].equals(langAndCountryStr))
        .map(kv -> ("FLAG_" + kv[0]))
        .findAny()
        .orElseThrow(() -> new IllegalArgumentException("No icon found for locale '" + locale + "'"));
  }

  /**
   * Returns the raw mapping string unparsed, so callers must apply the same ';' and '=' splitting
   * themselves.
   */
  public static String getMtLocaleMapping(){
    return MT_LOCALE_MAPPING;
  }
}
