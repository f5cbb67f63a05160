/*
 * Each static factory wraps a metadata type in a builder for one kind of input, and each setter
 * records one setting and returns the same builder so calls can be chained. build() then copies
 * the current settings into a new descriptor, whose type and validator are read by the shared
 * Built base class at construction. Because of this copy, later calls on the builder leave earlier
 * descriptors unchanged, except for mutable objects they share, such as Option instances. URL
 * descriptors also carry per-type functions that compute values of other metadata types when a
 * link changes. NumberDescriptor gets its fallback implementation from
 * MetaData.NumberValue.defaultDescriptor.
 */
package se.pelrabex.extensions.documents;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;

/**
 * Describes how the values of a metadata type are entered: the kind of input, its settings and
 * the check made on a new value. The static methods start a builder for each kind.
 *
 * @param <T> the MetaData class of the values
 */
public interface InputDescriptor<T extends MetaData<?>> {

    MetaDataType<T> getType();

    /**
     * @return the check made on a new value; accepts every value unless one was given
     */
    Validator<T> getValidator();

    /**
     * Each factory only hands the type to a new builder; no setting is checked here or in the
     * builder constructors.
     */
    static TextInputBuilder text(MetaDataType<MetaData.TextValue> type) {
        return new TextInputBuilder(type);
    }

    static UrlInputBuilder url(MetaDataType<MetaData.UrlValue> type) {
        return new UrlInputBuilder(type);
    }

    static ImageInputBuilder image(MetaDataType<MetaData.ImageValue> type) {
        return new ImageInputBuilder(type);
    }

    static BooleanInputBuilder bool(MetaDataType<MetaData.BooleanValue> type) {
        return new BooleanInputBuilder(type);
    }

    static OptionsInputBuilder options(MetaDataType<MetaData.OptionsValue> type) {
        return new OptionsInputBuilder(type);
    }

    static DateTimeInputBuilder dateTime(MetaDataType<MetaData.DateTimeValue> type) {
        return new DateTimeInputBuilder(type);
    }

    static HtmlInputBuilder html(MetaDataType<MetaData.HtmlValue> type) {
        return new HtmlInputBuilder(type);
    }

    static MTSymbolInputBuilder symbol(MetaDataType<MetaData.MTSymbolValue> type) {
        return new MTSymbolInputBuilder(type);
    }

    interface TextDescriptor extends InputDescriptor<MetaData.TextValue> {
        /**
         * @return the longest text allowed, or a negative number for no limit
         */
        int getMaxLength();

        /**
         * @return whether the text is shown as a label rather than in a field
         */
        boolean isLabeled();
    }

    /**
     * A caller can test a link's scheme with supportsSchema, then walk getConnectedTypes and apply
     * getOnChange for each type to recompute its value from the new link.
     */
    interface UrlDescriptor extends InputDescriptor<MetaData.UrlValue> {
        List<UrlPrefix> getPrefixes();

        boolean supportsSchema(String schema);

        /**
         * @return the types whose values follow a change of the link
         */
        Set<MetaDataType<?>> getConnectedTypes();

        /**
         * @return the function giving the new value of a connected type from the changed link and
         * the type's current value
         */
        BiFunction<MetaData<String>, MetaData<?>, MetaData<?>> getOnChange(MetaDataType<?> connectedType);
    }

    interface ImageDescriptor extends InputDescriptor<MetaData.ImageValue> {
        /**
         * @return the size in pixels the image is shown in
         */
        int getImageSize();
    }

    interface BooleanDescriptor extends InputDescriptor<MetaData.BooleanValue> {
    }

    interface OptionsDescriptor extends InputDescriptor<MetaData.OptionsValue> {
        List<Option> getOptions();

        /**
         * Compares keys with Objects.equals, so a null key finds an option whose key is null. With
         * duplicate keys the first option in list order wins, and the result is empty when no key
         * matches.
         */
        default Optional<Option> getOption(String key) {
            return getOptions().stream().filter(option -> Objects.equals(option.getKey(), key)).findFirst();
        }

        boolean isSelectionRequired();

        boolean isSingleSelection();

        /**
         * @return makes a new option, or null when options cannot be added
         */
        Supplier<Option> getCreator();

        /**
         * @return stores a changed option, or null
         */
        Consumer<Option> getSaver();

        /**
         * @return removes options, or null
         */
        Consumer<Collection<Option>> getRemover();

        /**
         * One option: its key (the value stored), its title and an icon.
         */
        class Option {

            /**
             * OptionsValue stores keys and resolves them through getOption, so the key is fixed;
             * only the title can change, through setTitle.
             */
            private final String key;
            private String title;
            private final Icon icon;

            /**
             * Option keeps identity equality, unlike UrlPrefix, so lookups by content have to go
             * through getOption and its key.
             */
            public Option(String key, String title, Icon icon) {
                this.key = key;
                this.title = title;
                this.icon = icon;
            }

            public String getKey() {
                return key;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public Icon getIcon() {
                return icon;
            }

            /**
             * List and combo widgets show this text; it is null if the option was made with a null
             * title.
             */
            @Override
            public String toString() {
                return title;
            }
        }
    }

    interface DateTimeDescriptor extends InputDescriptor<MetaData.DateTimeValue> {
        DateTimeFormatter getFormatter();
    }

    interface HtmlDescriptor extends InputDescriptor<MetaData.HtmlValue> {
        boolean isFontEditable();

        /**
         * @return whether the editor takes all the room it is given
         */
        boolean isFullSize();
    }

    interface MTSymbolDescriptor extends InputDescriptor<MetaData.MTSymbolValue> {
    }

    /**
     * No factory above returns this kind; MetaData.NumberValue.defaultDescriptor supplies one with
     * no decimals, '.' as the decimal point and no unit when a number type has no descriptor.
     */
    interface NumberDescriptor extends InputDescriptor<MetaData.NumberValue> {
        int getDecimalCount();

        char getDecimalPoint();

        String getUnit();

        /**
         * @return the largest value allowed, or null
         */
        Number getMaxValue();

        /**
         * @return the smallest value allowed, or null
         */
        Number getMinValue();
    }

    /**
     * A prefix offered for links: the key stored in the link, the value the key stands for and a
     * title.
     */
    class UrlPrefix {

        /**
         * MetaData.UrlValue matches the start of link data against either the key or the value,
         * and expands a match to the value.
         */
        private final String key;
        private final String value;
        private final String title;

        public UrlPrefix(String key, String value, String title) {
            this.key = key;
            this.value = value;
            this.title = title;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public String getTitle() {
            return title;
        }

        /**
         * All three fields must match, and Objects.equals lets any of them be null; hashCode uses
         * the same three fields, so equal prefixes hash alike in sets and maps.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof UrlPrefix)) {
                return false;
            }
            UrlPrefix other = (UrlPrefix) obj;
            return Objects.equals(key, other.key) && Objects.equals(value, other.value)
                    && Objects.equals(title, other.title);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, value, title);
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Common part of the builders: the type and the validator.
     */
    abstract class Builder<T extends MetaData<?>> {

        /**
         * Package-private so the subclass setters and Built can reach them directly.
         */
        final MetaDataType<T> type;
        /**
         * The default lambda returns ValidationResult.success() for every value and document. Of
         * the builders below, only TextInputBuilder and UrlInputBuilder have a validator setter,
         * so the other kinds keep this default unless package code assigns the field.
         */
        Validator<T> validator = (value, document) -> ValidationResult.success();

        Builder(MetaDataType<T> type) {
            this.type = type;
        }
    }

    /**
     * Common part of the built descriptors.
     */
    abstract class Built<T extends MetaData<?>> implements InputDescriptor<T> {

        private final MetaDataType<T> type;
        private final Validator<T> validator;

        /**
         * Takes the builder's validator as it stands at build time; a later validator call on the
         * builder does not reach this descriptor.
         */
        Built(Builder<T> builder) {
            this.type = builder.type;
            this.validator = builder.validator;
        }

        @Override
        public MetaDataType<T> getType() {
            return type;
        }

        @Override
        public Validator<T> getValidator() {
            return validator;
        }
    }

    class TextInputBuilder extends Builder<MetaData.TextValue> {

        /**
         * -1 is the negative value that getMaxLength reports as no limit; any negative number
         * passed to maxLength means the same.
         */
        private int maxLength = -1;
        private boolean labeled;

        TextInputBuilder(MetaDataType<MetaData.TextValue> type) {
            super(type);
        }

        public TextInputBuilder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public TextInputBuilder labeled(boolean labeled) {
            this.labeled = labeled;
            return this;
        }

        public TextInputBuilder validator(Validator<MetaData.TextValue> validator) {
            this.validator = validator;
            return this;
        }

        /**
         * The settings are passed as values rather than read back from the builder, so reusing the
         * builder afterwards cannot change the result.
         */
        public TextDescriptor build() {
            final int max = maxLength;
            final boolean label = labeled;
            return new TextDescriptorImpl(this, max, label);
        }

        /**
         * Being static, it holds no reference to the builder; the Built constructor reads the type
         * and validator once and keeps no reference to the builder.
         */
        private static class TextDescriptorImpl extends Built<MetaData.TextValue> implements TextDescriptor {
            private final int maxLength;
            private final boolean labeled;

            TextDescriptorImpl(TextInputBuilder builder, int maxLength, boolean labeled) {
                super(builder);
                this.maxLength = maxLength;
                this.labeled = labeled;
            }

            @Override
            public int getMaxLength() {
                return maxLength;
            }

            @Override
            public boolean isLabeled() {
                return labeled;
            }
        }
    }

    class UrlInputBuilder extends Builder<MetaData.UrlValue> {

        /**
         * LinkedHashSet keeps insertion order and drops exact duplicates only; case is not folded
         * here, so "http" and "HTTP" are both kept, and supportsSchema compares them without
         * regard to case.
         */
        private final Set<String> schemas = new LinkedHashSet<>();
        private final List<UrlPrefix> prefixes = new ArrayList<>();
        /**
         * A second connectTo for the same type replaces the earlier function but keeps the type's
         * first position in iteration order.
         */
        private final Map<MetaDataType<?>, BiFunction<MetaData<String>, MetaData<?>, MetaData<?>>> connected =
                new LinkedHashMap<>();

        UrlInputBuilder(MetaDataType<MetaData.UrlValue> type) {
            super(type);
        }

        /**
         * Replaces the schemas that links may have.
         */
        public UrlInputBuilder setSupportedSchemas(Collection<String> schemas) {
            // An empty collection leaves no schemas, which supportsSchema treats as allowing every
            // schema. A null collection throws NullPointerException from addAll after the old
            // schemas have already been cleared.
            this.schemas.clear();
            this.schemas.addAll(schemas);
            return this;
        }

        /**
         * Replaces the prefixes offered.
         */
        public UrlInputBuilder setPrefixes(Collection<UrlPrefix> prefixes) {
            // List order matters: UrlValue.getPrefix picks the longest match, and when two
            // prefixes match with the same length, the earlier one wins.
            this.prefixes.clear();
            this.prefixes.addAll(prefixes);
            return this;
        }

        public UrlInputBuilder validator(Validator<MetaData.UrlValue> validator) {
            this.validator = validator;
            return this;
        }

        /**
         * Makes the values of another type follow a change of the link.
         *
         * @param onChange gives the new value of the other type from the link and the other
         * type's current value
         */
        @SuppressWarnings("unchecked")
        public <C extends MetaData<?>> UrlInputBuilder connectTo(MetaDataType<C> connectedType,
                BiFunction<? super MetaData<String>, ? super C, ? extends MetaData<?>> onChange) {
            // Because of erasure, the cast to C checks only against MetaData, so a value of
            // another metadata type passes here and fails only where onChange uses it. The wrapper
            // lets every connected type share one BiFunction signature.
            connected.put(connectedType, (link, current) -> onChange.apply(link, (C) current));
            return this;
        }

        public UrlDescriptor build() {
            return new UrlDescriptorImpl(this);
        }

        private static class UrlDescriptorImpl extends Built<MetaData.UrlValue> implements UrlDescriptor {
            private final Set<String> schemas;
            private final List<UrlPrefix> prefixes;
            private final Map<MetaDataType<?>, BiFunction<MetaData<String>, MetaData<?>, MetaData<?>>> connected;

            UrlDescriptorImpl(UrlInputBuilder builder) {
                super(builder);
                // Copies all three collections so the builder can be reused. List.copyOf makes the
                // prefix list unmodifiable and throws NullPointerException if a null prefix was
                // added.
                this.schemas = new LinkedHashSet<>(builder.schemas);
                this.prefixes = List.copyOf(builder.prefixes);
                this.connected = new LinkedHashMap<>(builder.connected);
            }

            @Override
            public List<UrlPrefix> getPrefixes() {
                return prefixes;
            }

            /**
             * Schemas are compared without regard to case; with no schemas given, every schema
             * is supported.
             */
            @Override
            public boolean supportsSchema(String schema) {
                // Example: with schemas {"http", "https"}, "HTTPS" is supported and "ftp" is not.
                // A null schema is supported only when the set is empty, because
                // equalsIgnoreCase(null) is false.
                return schemas.isEmpty() || schemas.stream().anyMatch(s -> s.equalsIgnoreCase(schema));
            }

            @Override
            public Set<MetaDataType<?>> getConnectedTypes() {
                // Read-only view of the connected types, in the order connectTo first added them.
                return Collections.unmodifiableSet(connected.keySet());
            }

            @Override
            public BiFunction<MetaData<String>, MetaData<?>, MetaData<?>> getOnChange(MetaDataType<?> connectedType) {
                // For a type that was never connected, the fallback function returns the current
                // value unchanged, so callers can apply it to any type without checking
                // getConnectedTypes first.
                return connected.getOrDefault(connectedType, (link, current) -> current);
            }
        }
    }

    class ImageInputBuilder extends Builder<MetaData.ImageValue> {

        /**
         * Images are shown at 16 pixels unless imageSize is called.
         */
        private int imageSize = 16;

        ImageInputBuilder(MetaDataType<MetaData.ImageValue> type) {
            super(type);
        }

        public ImageInputBuilder imageSize(int imageSize) {
            this.imageSize = imageSize;
            return this;
        }

        public ImageDescriptor build() {
            // The local class captures this copy. It also holds the builder as its enclosing
            // instance, but reads only the type and validator from it, and only during
            // construction.
            final int size = imageSize;
            class Descriptor extends Built<MetaData.ImageValue> implements ImageDescriptor {
                Descriptor() {
                    super(ImageInputBuilder.this);
                }

                @Override
                public int getImageSize() {
                    return size;
                }
            }
            return new Descriptor();
        }
    }

    class BooleanInputBuilder extends Builder<MetaData.BooleanValue> {

        BooleanInputBuilder(MetaDataType<MetaData.BooleanValue> type) {
            super(type);
        }

        public BooleanDescriptor build() {
            class Descriptor extends Built<MetaData.BooleanValue> implements BooleanDescriptor {
                Descriptor() {
                    super(BooleanInputBuilder.this);
                }
            }
            return new Descriptor();
        }
    }

    class OptionsInputBuilder extends Builder<MetaData.OptionsValue> {

        /**
         * option() appends without checking keys, so duplicates are kept and getOption will return
         * the first of them.
         */
        private final List<OptionsDescriptor.Option> options = new ArrayList<>();
        private boolean selectionRequired;
        private boolean singleSelection;
        private Supplier<OptionsDescriptor.Option> creator;
        private Consumer<OptionsDescriptor.Option> saver;
        private Consumer<Collection<OptionsDescriptor.Option>> remover;

        OptionsInputBuilder(MetaDataType<MetaData.OptionsValue> type) {
            super(type);
        }

        public OptionsInputBuilder option(String key, String title, Icon icon) {
            options.add(new OptionsDescriptor.Option(key, title, icon));
            return this;
        }

        /**
         * Both flags can only be switched on; the builder has no call that clears them.
         */
        public OptionsInputBuilder selectionRequired() {
            this.selectionRequired = true;
            return this;
        }

        public OptionsInputBuilder singleSelection() {
            this.singleSelection = true;
            return this;
        }

        /**
         * Any of the three callbacks may stay null, and the descriptor then returns null for it.
         */
        public OptionsInputBuilder creator(Supplier<OptionsDescriptor.Option> creator) {
            this.creator = creator;
            return this;
        }

        public OptionsInputBuilder saver(Consumer<OptionsDescriptor.Option> saver) {
            this.saver = saver;
            return this;
        }

        public OptionsInputBuilder remover(Consumer<Collection<OptionsDescriptor.Option>> remover) {
            this.remover = remover;
            return this;
        }

        public OptionsDescriptor build() {
            // Snapshot of the option list in call order. The Option objects themselves are shared,
            // so a setTitle on one of them shows in every descriptor built from this builder.
            final List<OptionsDescriptor.Option> built = List.copyOf(options);
            final boolean required = selectionRequired;
            final boolean single = singleSelection;
            final Supplier<OptionsDescriptor.Option> create = creator;
            final Consumer<OptionsDescriptor.Option> save = saver;
            final Consumer<Collection<OptionsDescriptor.Option>> remove = remover;
            class Descriptor extends Built<MetaData.OptionsValue> implements OptionsDescriptor {
                Descriptor() {
                    super(OptionsInputBuilder.this);
                }

                @Override
                public List<Option> getOptions() {
                    return built;
                }

                @Override
                public boolean isSelectionRequired() {
                    return required;
                }

                @Override
                public boolean isSingleSelection() {
                    return single;
                }

                @Override
                public Supplier<Option> getCreator() {
                    return create;
                }

                @Override
                public Consumer<Option> getSaver() {
                    return save;
                }

                @Override
                public Consumer<Collection<Option>> getRemover() {
                    return remove;
                }
            }
            return new Descriptor();
        }
    }

    class DateTimeInputBuilder extends Builder<MetaData.DateTimeValue> {

        /**
         * This is the same formatter that DateTimeValue falls back to when a type has no
         * descriptor, so setting no formatter and having no descriptor print alike.
         */
        private DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

        DateTimeInputBuilder(MetaDataType<MetaData.DateTimeValue> type) {
            super(type);
        }

        public DateTimeInputBuilder formatter(DateTimeFormatter formatter) {
            this.formatter = formatter;
            return this;
        }

        public DateTimeDescriptor build() {
            final DateTimeFormatter format = formatter;
            class Descriptor extends Built<MetaData.DateTimeValue> implements DateTimeDescriptor {
                Descriptor() {
                    super(DateTimeInputBuilder.this);
                }

                @Override
                public DateTimeFormatter getFormatter() {
                    return format;
                }
            }
            return new Descriptor();
        }
    }

    class HtmlInputBuilder extends Builder<MetaData.HtmlValue> {

        private boolean fontEditable;
        private boolean fullSize;

        HtmlInputBuilder(MetaDataType<MetaData.HtmlValue> type) {
            super(type);
        }

        public HtmlInputBuilder fontEditable() {
            this.fontEditable = true;
            return this;
        }

        public HtmlInputBuilder setFullSize() {
            this.fullSize = true;
            return this;
        }

        public HtmlDescriptor build() {
            // Captured by value, so fontEditable or setFullSize calls after build do not affect
            // this descriptor.
            final boolean font = fontEditable;
            final boolean full = fullSize;
            class Descriptor extends Built<MetaData.HtmlValue> implements HtmlDescriptor {
                Descriptor() {
                    super(HtmlInputBuilder.this);
                }

                @Override
                public boolean isFontEditable() {
                    return font;
                }

                @Override
                public boolean isFullSize() {
                    return full;
                }
            }
            return new Descriptor();
        }
    }

    class MTSymbolInputBuilder extends Builder<MetaData.MTSymbolValue> {

        MTSymbolInputBuilder(MetaDataType<MetaData.MTSymbolValue> type) {
            super(type);
        }

        public MTSymbolDescriptor build() {
            class Descriptor extends Built<MetaData.MTSymbolValue> implements MTSymbolDescriptor {
                Descriptor() {
                    super(MTSymbolInputBuilder.this);
                }
            }
            return new Descriptor();
        }
    }
}
