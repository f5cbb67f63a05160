/*
 * Checks that a variable keeps one title per language: setting a title again in a language
 * replaces it rather than adding a second, and titles are read back by language id.
 */
package se.pelrabex.mt.backend.web.db.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The titles of a variable, one per language.
 */
class VariableEntityTest {

    @Test
    void titlesSetInTwoLanguagesAreKeptPerLanguage() {
        LanguageEntity english = language(1L);
        LanguageEntity swedish = language(2L);
        VariableEntity variable = new VariableEntity();

        variable.setTitle(english, "Price");
        variable.setTitle(swedish, "Pris");
        // Overwrites the English title, so English must not count twice.
        variable.setTitle(english, "Cost");

        assertEquals("Cost", variable.getTitle(1L));
        assertEquals("Pris", variable.getTitle(2L));
        // Two languages remain even though three titles were set.
        assertEquals(2, variable.getLanguages().size());
    }

    private static LanguageEntity language(long id) {
        LanguageEntity language = new LanguageEntity();
        language.setId(id);
        return language;
    }
}
