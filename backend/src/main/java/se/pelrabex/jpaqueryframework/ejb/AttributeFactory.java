package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.PluralAttribute;
import jakarta.persistence.metamodel.SingularAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Builders for the attributes that resources expose. An attribute's name defaults to the entity
 * attribute name, its path to that name. Nested attributes given to an association or a
 * collection get the name of that attribute put in front of their paths.
 */
public final class AttributeFactory {

    private AttributeFactory() {
    }

    public static <X, Y> SingularBuilder<X, Y> create(SingularAttribute<X, Y> attribute) {
        return new SingularBuilder<>(attribute);
    }

    /**
     * A collection attribute; the back-reference is the attribute of the element entity that
     * leads back to the owner.
     */
    public static <X, Y> PluralBuilder<X, Y> create(PluralAttribute<X, ?, Y> attribute,
                                                    Attribute<Y, ?> backReference) {
        return new PluralBuilder<>(attribute, backReference);
    }

    /**
     * An attribute with the same value in every row of the entity type.
     */
    public static <Y> ConstantBuilder<Y> createConstant(String name, Y value, Class<?> entityClass,
                                                        Class<Y> valueType) {
        return new ConstantBuilder<>(name, value, valueType);
    }

    /**
     * An attribute whose value is picked by cases, see {@link CasesBuilder#withCaseIsNotNull}.
     */
    public static <X, Y> CasesBuilder<X, Y> createCases(String name, Class<X> entityClass, Class<Y> valueType) {
        return new CasesBuilder<>(name, valueType);
    }

    /**
     * A builder preset with everything of an existing attribute, including its current path.
     */
    public static <X, Y> SingularBuilder<X, Y> createCopyBuilder(ResourceSingularAttribute<X, Y> attribute) {
        SingularBuilder<X, Y> builder = new SingularBuilder<>(attribute.getAttribute());
        builder.name = attribute.getName();
        builder.path = new ArrayList<>(attribute.getPath());
        builder.mandatory = attribute.isMandatory();
        builder.includeNull = attribute.isIncludeNull();
        builder.flatten = attribute.isFlatten();
        builder.constantValue = attribute.getConstantValue();
        if (attribute instanceof AbstractResourceAttribute<?, ?> resourceAttribute) {
            builder.resultTransformation = resourceAttribute.getResultTransformation();
            builder.children.addAll(resourceAttribute.getChildren());
        }
        return builder;
    }

    public static final class SingularBuilder<X, Y> {

        private final SingularAttribute<X, Y> attribute;
        private String name;
        private List<String> path;
        private boolean mandatory;
        private boolean includeNull = true;
        private boolean flatten = true;
        private Object constantValue;
        private Function<Object, ?> resultTransformation;
        private final List<ResourceAttribute<?, ?>> children = new ArrayList<>();

        private SingularBuilder(SingularAttribute<X, Y> attribute) {
            this.attribute = attribute;
            this.name = attribute.getName();
            this.path = List.of(attribute.getName());
        }

        public SingularBuilder<X, Y> withName(String name) {
            this.name = name;
            return this;
        }

        /**
         * A mandatory attribute is part of every result, whatever the selection.
         */
        public SingularBuilder<X, Y> withMandatory(boolean mandatory) {
            this.mandatory = mandatory;
            return this;
        }

        /**
         * With false, a null value leaves the key out of the result.
         */
        public SingularBuilder<X, Y> withIncludeNull(boolean includeNull) {
            this.includeNull = includeNull;
            return this;
        }

        /**
         * With false, the nested attributes of an association are returned as an object under the
         * attribute's name instead of being merged into the row.
         */
        public SingularBuilder<X, Y> withFlatten(boolean flatten) {
            this.flatten = flatten;
            return this;
        }

        /**
         * Returns this value wherever the stored value is not null.
         */
        public SingularBuilder<X, Y> withConstantValue(Object constantValue) {
            this.constantValue = constantValue;
            return this;
        }

        public SingularBuilder<X, Y> withResultTransformation(Function<Object, ?> resultTransformation) {
            this.resultTransformation = resultTransformation;
            return this;
        }

        /**
         * Replaces the path: query aliases followed by the entity attribute name, or only the
         * aliases of the entity the attribute is read from.
         */
        public SingularBuilder<X, Y> withPath(List<String> path) {
            this.path = new ArrayList<>(path);
            return this;
        }

        public SingularBuilder<X, Y> withAttributes(ResourceAttribute<?, ?>... attributes) {
            children.addAll(Arrays.asList(attributes));
            return this;
        }

        public ResourceSingularAttribute<X, Y> build() {
            SingularResourceAttribute<X, Y> built = new SingularResourceAttribute<>(attribute, name, path, mandatory,
                    includeNull, resultTransformation, children, flatten, constantValue);
            nest(attribute.getName(), children);
            return built;
        }
    }

    public static final class PluralBuilder<X, Y> {

        private final PluralAttribute<X, ?, Y> attribute;
        private final Attribute<Y, ?> backReference;
        private String name;
        private List<String> path;
        private String sortBy;
        private Function<Object, ?> resultTransformation;
        private final List<ResourceAttribute<?, ?>> children = new ArrayList<>();

        private PluralBuilder(PluralAttribute<X, ?, Y> attribute, Attribute<Y, ?> backReference) {
            this.attribute = attribute;
            this.backReference = backReference;
            this.name = attribute.getName();
            this.path = List.of(attribute.getName());
        }

        public PluralBuilder<X, Y> withName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Orders the list by this attribute of the element entity.
         */
        public PluralBuilder<X, Y> withSortBy(String sortBy) {
            this.sortBy = sortBy;
            return this;
        }

        public PluralBuilder<X, Y> withResultTransformation(Function<Object, ?> resultTransformation) {
            this.resultTransformation = resultTransformation;
            return this;
        }

        /**
         * Replaces the path: the aliases of the entity the collection is joined from, followed by
         * the alias of the join.
         */
        public PluralBuilder<X, Y> withPath(List<String> path) {
            this.path = new ArrayList<>(path);
            return this;
        }

        public PluralBuilder<X, Y> withAttributes(ResourceAttribute<?, ?>... attributes) {
            children.addAll(Arrays.asList(attributes));
            return this;
        }

        public ResourcePluralAttribute<X, Y> build() {
            PluralResourceAttribute<X, Y> built = new PluralResourceAttribute<>(attribute, backReference, name, path,
                    false, true, resultTransformation, children, sortBy);
            nest(attribute.getName(), children);
            return built;
        }
    }

    public static final class ConstantBuilder<Y> {

        private final String name;
        private final Y value;
        private final Class<Y> valueType;

        private ConstantBuilder(String name, Y value, Class<Y> valueType) {
            this.name = name;
            this.value = value;
            this.valueType = valueType;
        }

        public ResourceSingleAttribute<?, Y> build() {
            return new ConstantResourceAttribute<>(name, value, valueType, false, true, null);
        }
    }

    public static final class CasesBuilder<X, Y> {

        private final String name;
        private final Class<Y> valueType;
        private final List<ResourceSingleAttribute<?, ?>> cases = new ArrayList<>();

        private CasesBuilder(String name, Class<Y> valueType) {
            this.name = name;
            this.valueType = valueType;
        }

        /**
         * Adds a case: where the stored value of the attribute is not null, the value is the
         * attribute's constant value. Cases are tried in the order they were added.
         */
        public CasesBuilder<X, Y> withCaseIsNotNull(ResourceSingleAttribute<?, ?> attribute) {
            cases.add(attribute);
            return this;
        }

        public ResourceCasesAttribute<X, Y> build() {
            return new CasesResourceAttribute<>(name, valueType, false, true, null, cases);
        }
    }

    private static void nest(String parentName, List<ResourceAttribute<?, ?>> children) {
        for (ResourceAttribute<?, ?> child : children) {
            if (child instanceof AbstractResourceAttribute<?, ?> resourceAttribute) {
                resourceAttribute.nestUnder(parentName);
            }
        }
    }
}
