/*
 * Turns a parsed scalar into an ObjectType, picking the lookup by the parser's format so that XML
 * input and API input each use their own spelling.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.dataformat.xml.deser.FromXmlParser;

import java.io.IOException;

/**
 * ObjectTypeDeserializer class for objectType type.
 */
public class ObjectTypeDeserializer extends JsonDeserializer<ObjectType> {
  @Override
  public ObjectType deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
    String value = p.getValueAsString();
    // XML text such as 'businessobject' resolves by its XML value first and then by enum name,
    // while other formats accept only names such as 'BUSINESS_OBJECT'.
    if (p instanceof FromXmlParser) {
      return ObjectType.fromXmlValue(value);
    } 
    return ObjectType.fromValue(value);
  }
}
