/*
 * Creates immutable security restrictions through two builders: one for an attribute with allowed
 * values, and one for an AND or OR over other restrictions. Each build copies the collected lists
 * into a private record, so a builder can keep growing without changing restrictions it has
 * already built.
 */
package se.pelrabex.jpaqueryframework.ejb.restrictions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.pelrabex.jpaqueryframework.ejb.ResourceSingleAttribute;

/**
 * Builds security restrictions.
 */
public final class SecurityRestrictionFactory {

    private SecurityRestrictionFactory() {
    }

    /**
     * Starts an AND or OR of other restrictions.
     */
    public static CompositeBuilder create() {
        // Each call returns a fresh builder with nothing shared between builders.
        return new CompositeBuilder();
    }

    /**
     * Starts a restriction of the attribute to values. The values are converted to the type of the
     * attribute when the query is built.
     */
    public static ValuesBuilder create(ResourceSingleAttribute<?, ?> attribute) {
        return new ValuesBuilder(attribute);
    }

    public static final class CompositeBuilder {

        /**
         * AND is the default, so build() with no and/or call gives an AND over no restrictions.
         */
        private SecurityRestriction.Operator operator = SecurityRestriction.Operator.AND;
        private final List<SecurityRestriction> restrictions = new ArrayList<>();

        private CompositeBuilder() {
        }

        public CompositeBuilder and(SecurityRestriction... restrictions) {
            // The operator comes from the last and/or call while the operands accumulate. For
            // example, and(a) followed by or(List.of(b)) builds an OR over both a and b.
            operator = SecurityRestriction.Operator.AND;
            this.restrictions.addAll(Arrays.asList(restrictions));
            return this;
        }

        public CompositeBuilder or(List<SecurityRestriction> restrictions) {
            operator = SecurityRestriction.Operator.OR;
            this.restrictions.addAll(restrictions);
            return this;
        }

        public SecurityRestriction build() {
            // List.copyOf rejects null operands with NullPointerException and freezes the operands
            // at this moment.
            return new Restriction(operator, null, List.of(), List.copyOf(restrictions));
        }
    }

    public static final class ValuesBuilder {

        private final ResourceSingleAttribute<?, ?> attribute;
        private final List<String> values = new ArrayList<>();

        private ValuesBuilder(ResourceSingleAttribute<?, ?> attribute) {
            this.attribute = attribute;
        }

        public ValuesBuilder withValues(String... values) {
            // Several calls add up, and duplicates are kept.
            return withValues(Arrays.asList(values));
        }

        public ValuesBuilder withValues(List<String> values) {
            this.values.addAll(values);
            return this;
        }

        public SecurityRestriction build() {
            // The attribute is not checked here and may be null. The values stay strings and are
            // copied, so a null value throws here.
            return new Restriction(SecurityRestriction.Operator.VALUES, attribute, List.copyOf(values), List.of());
        }
    }

    /**
     * Implements the interface getters over the record components; a composite restriction carries
     * a null attribute and no values.
     */
    private record Restriction(SecurityRestriction.Operator operator,
                               ResourceSingleAttribute<?, ?> attribute,
                               List<String> values,
                               List<SecurityRestriction> restrictions) implements SecurityRestriction {

        @Override
        public SecurityRestriction.Operator getOperator() {
            return operator;
        }

        @Override
        public ResourceSingleAttribute<?, ?> getAttribute() {
            return attribute;
        }

        @Override
        public List<String> getValues() {
            return values;
        }

        @Override
        public List<SecurityRestriction> getRestrictions() {
            return restrictions;
        }
    }
}
