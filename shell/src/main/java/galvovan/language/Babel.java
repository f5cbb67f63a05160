package galvovan.language;

import galvovan.ApplicationProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

/**
 * The language of the application's own texts. The texts come from the {@code LangBundle}
 * resource bundle; the installed languages are those the bundle has texts for. The chosen language
 * is kept in the application properties.
 */
public final class Babel {

    private static final String BUNDLE = "LangBundle";

    private static final String LANGUAGE_PROPERTY = "application.language";

    private static final ResourceBundle.Control CONTROL =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

    /**
     * The languages the application can be translated into, with the country whose flag shows
     * them; English is the base language of the bundle.
     */
    private static final Locale[] LANGUAGES = {
        Locale.UK,
        Locale.of("sv", "SE")
    };

    private static Babel instance;

    private ApplicationLanguage currentLanguage;

    /**
     * A language the application's texts are available in.
     */
    public static final class ApplicationLanguage {

        private final Locale locale;

        private ApplicationLanguage(Locale locale) {
            this.locale = locale;
        }

        public Locale getLocale() {
            return locale;
        }

        /**
         * @return the name of the language in the language itself, for example "svenska"
         */
        public String getRepresentative() {
            String name = locale.getDisplayLanguage(locale);
            return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ApplicationLanguage other && locale.equals(other.locale);
        }

        @Override
        public int hashCode() {
            return locale.hashCode();
        }

        @Override
        public String toString() {
            return getRepresentative();
        }
    }

    private Babel() {
        ApplicationLanguage[] installed = getInstalledLanguages();
        String chosen = ApplicationProperties.getProperty(LANGUAGE_PROPERTY, System.getProperty("2c8.i18n",
                Locale.getDefault().getLanguage()));
        currentLanguage = installed[0];
        for (ApplicationLanguage language : installed) {
            if (language.getLocale().getLanguage().equals(chosen)) {
                currentLanguage = language;
            }
        }
    }

    public static synchronized Babel getInstance() {
        if (instance == null) {
            instance = new Babel();
        }
        return instance;
    }

    /**
     * @return the texts of the current language
     */
    public synchronized ResourceBundle getLanguageBundle() {
        return ResourceBundle.getBundle(BUNDLE, currentLanguage.getLocale(), CONTROL);
    }

    /**
     * @return the languages the texts are available in, English first
     */
    public ApplicationLanguage[] getInstalledLanguages() {
        List<ApplicationLanguage> installed = new ArrayList<>();
        for (Locale locale : LANGUAGES) {
            Locale found = ResourceBundle.getBundle(BUNDLE, locale, CONTROL).getLocale();
            if (installed.isEmpty() || found.getLanguage().equals(locale.getLanguage())) {
                installed.add(new ApplicationLanguage(locale));
            }
        }
        return installed.toArray(new ApplicationLanguage[0]);
    }

    public synchronized ApplicationLanguage getCurrentLanguage() {
        return currentLanguage;
    }

    public synchronized Locale getCurrentLocale() {
        return currentLanguage.getLocale();
    }

    /**
     * Makes the language current and remembers it for the next start.
     */
    public synchronized void setCurrentLanguage(ApplicationLanguage language) {
        Objects.requireNonNull(language, "language");
        currentLanguage = language;
        ApplicationProperties.setProperty(LANGUAGE_PROPERTY, language.getLocale().getLanguage());
        ApplicationProperties.storeProperties();
    }
}
