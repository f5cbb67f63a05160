/*
 * Builds a text filter over one field from a filter string whose search text holds square brackets
 * and a backslash, parses the filter's BooM expression and matches it against a field value. The
 * value differs from the search text in case, so the match must ignore case and treat those
 * characters literally.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.simple.filter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.utils.boom.BooM;
import se.pelrabex.mt.backend.web.utils.boom.Context;

/**
 * The query expression of a text field's filter.
 */
class TextFilterTest {

    @Test
    void searchTextWithBracketsAndABackslashMatchesThatText() {
        DescriptionTypeEntity field = new DescriptionTypeEntity();
        field.setUuid("f0a1");
        // In the Java literal "\\b" is one backslash, so the search text is "[draft] a\b".
        TextFilter filter = new TextFilter(new TextFilterType(), field, "CONTAINS|false|false|[draft] a\\b", null);
        // Every field uuid is answered with the same text; the second lookup finds nothing.
        Context values = Context.createContext(uuid -> Optional.of("Order [Draft] A\\b 2"), uuid -> Optional.empty());

        assertTrue(BooM.matcher(BooM.parse(filter.getBooMExpression())).match(values));
    }
}
