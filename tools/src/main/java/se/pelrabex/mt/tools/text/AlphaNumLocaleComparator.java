package se.pelrabex.mt.tools.text;

import java.text.Collator;

/**
 * An {@link AlphaNumComparator} whose text runs compare with a collator, so letters sort in the
 * order of a language (for example "å", "ä", "ö" after "z" in Swedish).
 */
public class AlphaNumLocaleComparator extends AlphaNumComparator {

    public AlphaNumLocaleComparator(Collator collator) {
        super(caseBlind(collator)::compare, collator::compare);
    }

    private static Collator caseBlind(Collator collator) {
        Collator copy = (Collator) collator.clone();
        copy.setStrength(Math.min(copy.getStrength(), Collator.SECONDARY));
        return copy;
    }
}
