/*
 * Builds a ModelTypesType from the whole parsed subtree, accepting modeltype as either one value
 * or an array and leaving absent or null fields unset. The same parser is passed on so that each
 * model type is parsed by the XML or non-XML rule.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.xml.deser.FromXmlParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ModelTypesTypeDeserializer extends JsonDeserializer<ModelTypesType> {

    @Override
    public ModelTypesType deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        JsonNode node = p.getCodec().readTree(p);

        ModelTypesType modelTypesType = new ModelTypesType();

        // A lone value becomes a one-element list; for example, JSON "modeltype": "PROCESS_MODEL"
        // gives [PROCESS_MODEL]. Any unknown entry throws IllegalArgumentException for the whole
        // object.
        JsonNode modelTypeNode = node.get("modeltype");
        if (modelTypeNode != null && !modelTypeNode.isNull()) {
            List<ModelType> modelTypes = new ArrayList<>();
            if (modelTypeNode.isArray()) {
                for (JsonNode item : modelTypeNode) {
                    modelTypes.add(parseModelType(item.asText(), p));
                }
            } else {
                modelTypes.add(parseModelType(modelTypeNode.asText(), p));
            }
            modelTypesType.setModeltype(modelTypes);
        }

        JsonNode inclusiveNode = node.get("inclusive");
        if (inclusiveNode != null && !inclusiveNode.isNull()) {
            // asBoolean also reads text, so the XML text "true" gives true; any other text gives
            // false.
            modelTypesType.setInclusive(inclusiveNode.asBoolean());
        }

        return modelTypesType;
    }

    private static ModelType parseModelType(String value, JsonParser parser) {
        if (parser instanceof FromXmlParser) {
            return ModelType.fromXmlValue(value);
        }
        return ModelType.fromValue(value);
    }
}
