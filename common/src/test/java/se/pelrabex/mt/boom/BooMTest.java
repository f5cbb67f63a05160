/*
 * Checks that a bracketed value spelling a keyword stays plain text: every variable resolves to
 * "OR", and comparing $state with [OR] must match.
 */
package se.pelrabex.mt.boom;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.boom.context.Context;

/**
 * Filter expressions matched against the values of an entity.
 */
class BooMTest {

    @Test
    void aStringThatSpellsAKeywordStaysAString() {
        Context state = Context.createContext(name -> Optional.of("OR"), name -> Optional.empty());

        assertTrue(BooM.matcher(BooM.parse("($state [OR] =)")).match(state));
    }
}
