/*
 * Lists the supported languages, each pairing a code such as "sv" with a display name; toString
 * returns the display name, for example "Swedish".
 */
package se.pelrabex.config.application.xml;

public enum Language
{
    en("en", "English"),
    sv("sv", "Swedish");
    private String langCode;
    private String lang;

    private Language(String itsLangCode, String itsLang)
    {
        langCode = itsLangCode;
        lang = itsLang;
    }

    public String getLangCode()
    {
        return langCode;
    }

    public String getLang()
    {
        return lang;
    }

    @Override
    public String toString()
    {
        return getLang();
    }
}
