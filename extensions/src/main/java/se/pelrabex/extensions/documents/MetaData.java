/*
 * Pairs each piece of document data with its MetaDataType, one class per input kind, and setData
 * always builds a new value of the same type rather than changing the current one.
 * stringPresentation gives the display text. For links, options, dates and numbers it looks up the
 * type's InputDescriptor and falls back to fixed defaults when the type has none. Null data shows
 * as an empty string in most kinds; BooleanValue shows "false" instead. ImageValue compares by
 * external form, and OptionsValue copies the collection it is given.
 */
package se.pelrabex.extensions.documents;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * One value of a document, held together with its metadata type. Values are immutable: setData
 * returns a new value of the same type.
 *
 * @param <T> the kind of data held
 */
public interface MetaData<T> {

    MetaDataType getType();

    T getData();

    MetaData<T> setData(T data);

    /**
     * @return the value as text for lists and labels
     */
    String stringPresentation();

    /**
     * Plain text.
     */
    class TextValue extends MetaDataValue<String> {

        private final MetaDataType.TextMetaDataType type;

        public TextValue(MetaDataType.TextMetaDataType type, String data) {
            super(data);
            this.type = type;
        }

        @Override
        public MetaDataType.TextMetaDataType getType() {
            return type;
        }

        @Override
        public TextValue setData(String data) {
            return new TextValue(type, data);
        }

        @Override
        public String stringPresentation() {
            // Null data gives an empty string instead of "null".
            return Objects.toString(getData(), "");
        }
    }

    /**
     * A link. The data may start with the key of one of the prefixes that the type's descriptor
     * offers (or with the prefix's value); the rest is the path relative to that prefix.
     */
    class UrlValue extends MetaDataValue<String> {

        private final MetaDataType.UrlMetaDataType type;

        public UrlValue(MetaDataType.UrlMetaDataType type, String data) {
            super(data);
            this.type = type;
        }

        @Override
        public MetaDataType.UrlMetaDataType getType() {
            return type;
        }

        @Override
        public UrlValue setData(String data) {
            return new UrlValue(type, data);
        }

        /**
         * @return the longest matching prefix of the type's descriptor, if any
         */
        public Optional<InputDescriptor.UrlPrefix> getPrefix() {
            String data = getData();
            if (data == null) {
                return Optional.empty();
            }
            // Considers only prefixes whose key or value starts the data, and keeps the one with
            // the longest match; the result is empty when the type has no descriptor. Stream.max
            // keeps the first of equally long matches, so list order breaks ties. Example: keys
            // "doc:" and "doc:img:" with data "doc:img:a.png" match 4 and 8 characters, so the
            // second prefix wins. The final flatMap unwraps the nested Optional.
            return type.getInputDescriptor()
                    .map(descriptor -> descriptor.getPrefixes().stream()
                            .filter(prefix -> matchLength(prefix, data) > 0)
                            .max(Comparator.comparingInt(prefix -> matchLength(prefix, data))))
                    .flatMap(prefix -> prefix);
        }

        /**
         * @return the data after the prefix, when there is one
         */
        public Optional<String> getRelativePath() {
            // Cuts off exactly the matched characters. Example: for a prefix with key "doc:" and
            // value "/srv/docs/", both "doc:a.txt" and "/srv/docs/a.txt" give "a.txt".
            return getPrefix().map(prefix -> getData().substring(matchLength(prefix, getData())));
        }

        /**
         * @return the link with the prefix replaced by its value, as a URI; empty when it is not a
         * valid URI
         */
        public Optional<URI> getURI() {
            // The prefix form expands to the prefix's value plus the relative path, so "doc:a.txt"
            // becomes "/srv/docs/a.txt"; without a matching prefix the raw data is used as is.
            String expanded = getPrefix()
                    .map(prefix -> prefix.getValue() + getRelativePath().orElse(""))
                    .orElse(getData());
            if (expanded == null || expanded.isBlank()) {
                return Optional.empty();
            }
            try {
                // Trims the text, encodes spaces as %20 and turns backslashes into slashes, so
                // "dir\my file.txt" becomes "dir/my%20file.txt". Any other illegal character still
                // raises URISyntaxException, which gives an empty result.
                return Optional.of(new URI(expanded.trim().replace(" ", "%20").replace("\\", "/")));
            } catch (URISyntaxException ex) {
                return Optional.empty();
            }
        }

        /**
         * @return the scheme of the link, or null
         */
        public String getScheme() {
            // Null both when no URI can be built and when the URI is relative and has no scheme.
            return getURI().map(URI::getScheme).orElse(null);
        }

        @Override
        public String stringPresentation() {
            // Uses the same expansion as getURI but without trimming or escaping, so users see the
            // readable path; null data gives an empty string.
            return getPrefix()
                    .map(prefix -> prefix.getValue() + getRelativePath().orElse(""))
                    .orElse(Objects.toString(getData(), ""));
        }

        /**
         * The key is tested before the value, and the first one that starts the data sets the
         * length, even if the value would match more characters. A null or empty key or value
         * never matches, so a prefix with both empty is never chosen.
         */
        private static int matchLength(InputDescriptor.UrlPrefix prefix, String data) {
            if (prefix.getKey() != null && !prefix.getKey().isEmpty() && data.startsWith(prefix.getKey())) {
                return prefix.getKey().length();
            }
            if (prefix.getValue() != null && !prefix.getValue().isEmpty() && data.startsWith(prefix.getValue())) {
                return prefix.getValue().length();
            }
            return 0;
        }
    }

    /**
     * An image given by its URL.
     */
    class ImageValue extends MetaDataValue<URL> {

        private final MetaDataType.ImageMetaDataType type;

        public ImageValue(MetaDataType.ImageMetaDataType type, URL data) {
            super(data);
            this.type = type;
        }

        @Override
        public MetaDataType.ImageMetaDataType getType() {
            return type;
        }

        @Override
        public ImageValue setData(URL data) {
            return new ImageValue(type, data);
        }

        @Override
        public String stringPresentation() {
            return getData() == null ? "" : getData().toExternalForm();
        }

        @Override
        public boolean equals(Object obj) {
            // URL.equals resolves host names; the external forms are compared instead
            if (this == obj) {
                return true;
            }
            // Requires the exact same class, so instances of a subclass are never equal to an
            // ImageValue.
            if (obj == null || obj.getClass() != getClass()) {
                return false;
            }
            ImageValue other = (ImageValue) obj;
            return Objects.equals(type, other.type)
                    && Objects.equals(stringPresentation(), other.stringPresentation());
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so values that are equal also have
            // the same hash.
            return Objects.hash(type, stringPresentation());
        }
    }

    /**
     * A yes or no value.
     */
    class BooleanValue extends MetaDataValue<Boolean> {

        private final MetaDataType.BooleanMetaDataType type;

        public BooleanValue(MetaDataType.BooleanMetaDataType type, Boolean data) {
            super(data);
            this.type = type;
        }

        @Override
        public MetaDataType.BooleanMetaDataType getType() {
            return type;
        }

        @Override
        public BooleanValue setData(Boolean data) {
            return new BooleanValue(type, data);
        }

        @Override
        public String stringPresentation() {
            // Only Boolean.TRUE prints "true"; false and null both print "false".
            return Boolean.toString(Boolean.TRUE.equals(getData()));
        }
    }

    /**
     * The keys of the selected options.
     */
    class OptionsValue extends MetaDataValue<Collection<String>> {

        private final MetaDataType.OptionsMetaDataType type;

        public OptionsValue(MetaDataType.OptionsMetaDataType type, Collection<String> data) {
            // The value keeps its own unmodifiable copy, so later changes to the caller's
            // collection do not reach it. Null becomes an empty list, while order and duplicate
            // keys are kept.
            super(data == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(data)));
            this.type = type;
        }

        @Override
        public MetaDataType.OptionsMetaDataType getType() {
            return type;
        }

        @Override
        public OptionsValue setData(Collection<String> data) {
            return new OptionsValue(type, data);
        }

        /**
         * The titles of the selected options, as the type's descriptor names them, joined by
         * ", ". A key without an option is shown as it is.
         */
        @Override
        public String stringPresentation() {
            // Example: keys ["a", "x"], where option "a" is titled "Alpha" and no option has key
            // "x", give "Alpha, x". Without a descriptor, the keys are joined as they are.
            Optional<InputDescriptor.OptionsDescriptor> descriptor = type.getInputDescriptor();
            return getData().stream()
                    .map(key -> descriptor
                            .flatMap(d -> d.getOption(key))
                            .map(InputDescriptor.OptionsDescriptor.Option::getTitle)
                            .orElse(key))
                    .collect(Collectors.joining(", "));
        }
    }

    /**
     * A point in time.
     */
    class DateTimeValue extends MetaDataValue<LocalDateTime> {

        private final MetaDataType.DateTimeMetaDataType type;

        public DateTimeValue(MetaDataType.DateTimeMetaDataType type, LocalDateTime data) {
            super(data);
            this.type = type;
        }

        @Override
        public MetaDataType.DateTimeMetaDataType getType() {
            return type;
        }

        @Override
        public DateTimeValue setData(LocalDateTime data) {
            return new DateTimeValue(type, data);
        }

        /**
         * Formatted with the formatter of the type's descriptor, or as ISO date and time.
         */
        @Override
        public String stringPresentation() {
            if (getData() == null) {
                return "";
            }
            // A descriptor's formatter is used as given; the ISO form applies only when the type
            // has no descriptor.
            DateTimeFormatter formatter = type.getInputDescriptor()
                    .map(InputDescriptor.DateTimeDescriptor::getFormatter)
                    .orElse(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            return formatter.format(getData());
        }
    }

    /**
     * HTML content.
     */
    class HtmlValue extends MetaDataValue<String> {

        private final MetaDataType.HtmlMetaDataType type;

        public HtmlValue(MetaDataType.HtmlMetaDataType type, String data) {
            super(data);
            this.type = type;
        }

        @Override
        public MetaDataType.HtmlMetaDataType getType() {
            return type;
        }

        @Override
        public HtmlValue setData(String data) {
            return new HtmlValue(type, data);
        }

        /**
         * The text of the HTML without its tags.
         */
        @Override
        public String stringPresentation() {
            if (getData() == null) {
                return "";
            }
            // Removes head, script and style elements together with their content, replaces every
            // remaining tag with a space so words in adjacent elements stay apart, then decodes
            // five entities. The pattern is case-sensitive, so an upper-case STYLE block loses
            // only its tags and keeps its text. &amp; is decoded last, so "&amp;lt;" becomes
            // "&lt;" rather than "<". Example: "<p>A&nbsp;&amp;&nbsp;B</p>" ends as "A & B" after
            // whitespace is collapsed and trimmed.
            return getData().replaceAll("(?s)<(head|script|style)[^>]*>.*?</\\1>", "")
                    .replaceAll("<[^>]*>", " ")
                    .replace("&nbsp;", " ")
                    .replace("&lt;", "<")
                    .replace("&gt;", ">")
                    .replace("&quot;", "\"")
                    .replace("&amp;", "&")
                    .replaceAll("\\s+", " ")
                    .trim();
        }
    }

    /**
     * A number.
     */
    class NumberValue extends MetaDataValue<Number> {

        private final MetaDataType<NumberValue> type;

        public NumberValue(MetaDataType<NumberValue> type, Number data) {
            super(data);
            this.type = type;
        }

        @Override
        public MetaDataType<NumberValue> getType() {
            return type;
        }

        @Override
        public NumberValue setData(Number data) {
            return new NumberValue(type, data);
        }

        /**
         * Formatted as the type's descriptor (or the default descriptor) gives it.
         */
        @Override
        public String stringPresentation() {
            if (getData() == null) {
                return "";
            }
            // Expects the type's descriptor to be a NumberDescriptor; a descriptor of another kind
            // throws ClassCastException here. The default descriptor is built on every call, even
            // when the type has its own descriptor.
            InputDescriptor.NumberDescriptor descriptor = type.getInputDescriptor()
                    .map(d -> (InputDescriptor.NumberDescriptor) d)
                    .orElse(defaultDescriptor(type));
            // The symbols start from the default locale and only the decimal separator is
            // replaced. Grouping is off, and equal minimum and maximum fraction digits fix the
            // number of decimals. Rounding follows DecimalFormat's HALF_EVEN default, so with the
            // default descriptor 2.5 prints "2" and 3.5 prints "4".
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator(descriptor.getDecimalPoint());
            DecimalFormat format = new DecimalFormat();
            format.setDecimalFormatSymbols(symbols);
            format.setGroupingUsed(false);
            format.setMinimumFractionDigits(descriptor.getDecimalCount());
            format.setMaximumFractionDigits(descriptor.getDecimalCount());
            String text = format.format(getData());
            String unit = descriptor.getUnit();
            // Example: two decimals, ',' as the decimal point and unit "kg" turn 3.14159 into
            // "3,14 kg"; a null or empty unit leaves the number alone.
            return unit == null || unit.isEmpty() ? text : text + " " + unit;
        }

        /**
         * The descriptor used for a number type that has none: no decimals, '.' as decimal point,
         * no unit and no bounds.
         */
        public static InputDescriptor.NumberDescriptor defaultDescriptor(MetaDataType<NumberValue> type) {
            // Each call returns a new anonymous instance bound to the given type. Its validator
            // returns success for every value, and null bounds mean no limit either way.
            return new InputDescriptor.NumberDescriptor() {
                @Override
                public MetaDataType<NumberValue> getType() {
                    return type;
                }

                @Override
                public Validator<NumberValue> getValidator() {
                    return (value, document) -> ValidationResult.success();
                }

                @Override
                public int getDecimalCount() {
                    return 0;
                }

                @Override
                public char getDecimalPoint() {
                    return '.';
                }

                @Override
                public String getUnit() {
                    return "";
                }

                @Override
                public Number getMaxValue() {
                    return null;
                }

                @Override
                public Number getMinValue() {
                    return null;
                }
            };
        }
    }

    /**
     * A symbol, such as the one responsible for a document.
     */
    class MTSymbolValue extends MetaDataValue<DocumentSymbol> {

        private final MetaDataType.MTSymbolMetaDataType type;

        public MTSymbolValue(MetaDataType.MTSymbolMetaDataType type, DocumentSymbol data) {
            super(data);
            this.type = type;
        }

        /**
         * @return a value without a symbol
         */
        public static MTSymbolValue nullValue(MetaDataType.MTSymbolMetaDataType type) {
            // Gives a value whose symbol is null, which stringPresentation shows as an empty
            // string.
            return new MTSymbolValue(type, null);
        }

        @Override
        public MetaDataType.MTSymbolMetaDataType getType() {
            return type;
        }

        @Override
        public MTSymbolValue setData(DocumentSymbol data) {
            return new MTSymbolValue(type, data);
        }

        @Override
        public String stringPresentation() {
            // Empty both when there is no symbol and when the symbol's title is null.
            return getData() == null ? "" : Objects.toString(getData().getTitle(), "");
        }
    }

    /**
     * Data that is carried with a document but never shown, such as the object it was read from.
     */
    class HiddenValue extends MetaDataValue<Object> {

        private final MetaDataType.HiddenMetaDataType type;

        public HiddenValue(MetaDataType.HiddenMetaDataType type, Object data) {
            super(data);
            this.type = type;
        }

        @Override
        public MetaDataType.HiddenMetaDataType getType() {
            return type;
        }

        @Override
        public HiddenValue setData(Object data) {
            return new HiddenValue(type, data);
        }

        @Override
        public String stringPresentation() {
            // Always empty, so hidden data never shows in lists or labels that use this method.
            return "";
        }
    }
}
