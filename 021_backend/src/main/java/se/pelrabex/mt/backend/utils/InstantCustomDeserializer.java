/*
 * Turns a JSON date string of the form yyyy-MM-dd into the Instant at midnight UTC of that day,
 * and refuses any value that has a time part.
 */
package se.pelrabex.mt.backend.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

public class InstantCustomDeserializer extends StdDeserializer<Instant> {

  private static final Pattern DATE_ONLY_PATTERN = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");

  private static final DateTimeFormatter READ_FORMATTER = DateTimeFormatter
      .ofPattern("yyyy-MM-dd")
      .withZone(ZoneOffset.UTC);

  public InstantCustomDeserializer() {
    super(Instant.class);
  }

  @Override
  public Instant deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
      throws IOException {
    String dateString = jsonParser.getValueAsString();

    // The regex only checks the digit layout. A value with month 13 passes it and then fails in
    // LocalDate.parse with a DateTimeParseException.
    if (!DATE_ONLY_PATTERN.matcher(dateString).matches()) {
      throw new IllegalArgumentException(
          "Invalid date-only value. Expected 'yyyy-MM-dd' without time: " + dateString);
    }

    LocalDate localDate = LocalDate.parse(dateString, READ_FORMATTER);
    // Taking the start of day in UTC means the Instant does not depend on the server's time zone.
    return localDate.atStartOfDay(ZoneOffset.UTC).toInstant();
  }
}
