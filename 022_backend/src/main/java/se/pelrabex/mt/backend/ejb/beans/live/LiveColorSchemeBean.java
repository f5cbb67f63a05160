/*
 * Builds the live-view color scheme and decorator data for a repository from XML kept in the
 * database. getColorScheme fetches the repository's scheme XML with a named query, or falls back
 * to a bundled resource, and hands the text to loadColorScheme. loadColorScheme reads either the
 * plugin-friendly format or an older object-based format into an MtbLiveColorSchemeDto.
 * getDecorators looks up the scheme title, derives a plugin data key from the repository UUID and
 * that title, fetches the field-drawable settings XML, and turns each decorator element, with its
 * filter and appearance children, into a DTO. Apart from the injected logger and entity manager,
 * no state is kept between calls.
 */
package se.pelrabex.mt.backend.ejb.beans.live;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.pelrabex.mt.backend.dto.live.MtbLiveStrokeDto;
import se.pelrabex.mt.backend.dto.live.colorscheme.MtbLiveAppearanceDto;
import se.pelrabex.mt.backend.dto.live.colorscheme.MtbLiveColorSchemeDto;
import se.pelrabex.mt.backend.dto.live.colorscheme.MtbLiveDecoratorDto;
import se.pelrabex.mt.backend.dto.live.colorscheme.MtbLiveDecoratorFilterDto;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.utils.JPQLResultSet;

/**
 * Stateless with REQUIRED transactions, so each call joins or starts a container transaction and
 * parses its XML again; nothing is cached between requests.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class LiveColorSchemeBean {

  /**
   * Bound as the first parameter of the live.decorators query to select the settings rows that
   * belong to this plugin.
   */
  private static final String FIELD_DRAWABLES_SETTINGS_PLUGIN_UUID = "214f6357-9677-4f22-bced-568a840dad55";

  /**
   * Leading part of the key that getPluginDataKey builds.
   */
  private static final String PLUGIN_DATA_KEY_PREFIX = "field-drawable-settings";

  @Inject
  private Logger logger;

  @PersistenceContext(unitName = "mt-backend")
  EntityManager em;

  /**
   * Uses the first string column of the first live.colorScheme row. A parse failure on stored data
   * propagates as a RuntimeException, because that call sits outside the try block. Only the
   * default-resource path is guarded: it logs a warning and returns an empty DTO on any failure.
   */
  public MtbLiveColorSchemeDto getColorScheme(long repoId) {
    JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("live.colorScheme")
        .setParameter(1, repoId)
        .getResultList());

    if (rs.nextRow()) {
      return loadColorScheme(rs.nextString());
    }

    // Read default color scheme if no color scheme found.
    try (InputStream inputStream = getClass().getResourceAsStream("/2c8 Standard.clr")) {
      // Turns a missing resource into a NullPointerException, which the catch below handles, so
      // the caller still gets an empty scheme.
      Objects.requireNonNull(inputStream);
      String defaultColorSchemeData = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);

      return loadColorScheme(defaultColorSchemeData);
    } catch (final Exception e) {
      logger.log(Level.WARNING, "Reading the default color scheme failed.", e);

      return new MtbLiveColorSchemeDto();
    }
  }

  /**
   * Returns an empty set when the repository has no scheme title row, when no settings row matches
   * the derived key, or when the settings XML fails to parse. Decorators whose id is not a UUID
   * are skipped one by one.
   */
  public Set<MtbLiveDecoratorDto> getDecorators(long repoId) {

    RepositoryEntity repo = em.find(RepositoryEntity.class, repoId);

    JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("live.colorSchemeTitle")
        .setParameter(1, repoId)
        .getResultList());

    if (rs.nextRow()) {
      // The key must be derived exactly as it was when the settings were stored, otherwise the
      // lookup below finds no row.
      String pluginDataKey = getPluginDataKey(repo.getUuid(), rs.nextString());

      // Replaces the title result set; only the first row of the settings query is read.
      rs = new JPQLResultSet(em.createNamedQuery("live.decorators")
          .setParameter(1, FIELD_DRAWABLES_SETTINGS_PLUGIN_UUID)
          .setParameter(2, pluginDataKey)
          .setParameter(3, repoId)
          .getResultList());

      if (rs.nextRow()) {
        Document doc;
        try {
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          // External entities are turned off and DOCTYPE declarations are rejected, so a document
          // carrying a DOCTYPE fails to parse and yields the empty set.
          factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

          DocumentBuilder builder = factory.newDocumentBuilder();
          doc = builder.parse(new ByteArrayInputStream(rs.nextString().getBytes(StandardCharsets.UTF_8)));
        } catch (IOException | ParserConfigurationException | SAXException ex) {
          // Logs only the key, not the exception, before returning no decorators.
          logger.severe("Failed to parse fields drawable settings data for plugin data key '" + pluginDataKey + "'.");

          return new HashSet<>();
        }

        Set<MtbLiveDecoratorDto> decorators = new HashSet<>();

        // getElementsByTagName walks all descendants in document order, so decorator elements at
        // any depth are collected.
        NodeList decoratorNodes = doc.getDocumentElement().getElementsByTagName("decorator");

        for (int i = 0; i < decoratorNodes.getLength(); i++) {
          Element decoratorElement = (Element) decoratorNodes.item(i);

          // A HashSet, so decorators that compare equal are kept only once.
          decoratorFromXml(decoratorElement).ifPresent(decorators::add);
        }

        return decorators;
      }
    }

    return new HashSet<>();
  }

  private String getPluginDataKey(String repositoryUuid, String colorSchemeTitle) {
      // Both hash codes are signed ints, so a negative hash adds a second dash. Example: UUID "a"
      // (hash 97) and title "b" (hash 98) give "field-drawable-settings-97-98".
      return PLUGIN_DATA_KEY_PREFIX + '-' + repositoryUuid.hashCode() + '-' + colorSchemeTitle.hashCode();
  }

  /**
   * Wraps any parse or configuration error in a RuntimeException. The root element's
   * plugin-friendly attribute selects the format. Later elements with the same key overwrite
   * earlier ones in every map.
   */
  private MtbLiveColorSchemeDto loadColorScheme(String data) {
    Document doc;

    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = factory.newDocumentBuilder();

      doc = builder.parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
    } catch (IOException | ParserConfigurationException | SAXException ex) {
      throw new RuntimeException(ex);
    }

    MtbLiveColorSchemeDto colorScheme = new MtbLiveColorSchemeDto();
    Element colorProfile = doc.getDocumentElement();

    // getAttribute returns an empty string when the attribute is absent, so anything but the exact
    // value "true" takes the old-format branch.
    if ("true".equals(colorProfile.getAttribute("plugin-friendly"))) {
      NodeList nl = colorProfile.getElementsByTagName("symbol");

      for (int i = 0; i < nl.getLength(); i++) {
        Element symbol = (Element) nl.item(i);
        String key = symbol.getAttribute("key");

        // External system application and archive keys map to their own symbol keys
        switch (key) {
          case "EXTERNAL_SYSTEM_APPLICATION" -> key = "APPLICATION_APPLICATION";
          case "EXTERNAL_SYSTEM_ARCHIVE" -> key = "ARCHIVE_ARCHIVE";
        }

        // HSB is tested first. A symbol whose type is neither "hsb" nor "fill" adds no
        // transformer.
        if (isHSBColorTransform(symbol)) {
          colorScheme.getSymbolTransformers().put(key, readHSBColorTransform(symbol));
        } else if (isSolidColorTransform(symbol)) {
          colorScheme.getSymbolTransformers().put(key, readSolidColorTransform(symbol));
        }
      }

      nl = colorProfile.getElementsByTagName("symbol-label");

      for (int i = 0; i < nl.getLength(); i++) {
        Element label = (Element) nl.item(i);
        String key = label.getAttribute("key");
        // The color is a signed decimal int. Color(int) takes red from bits 16–23, green from 8–15
        // and blue from 0–7, and ignores alpha; e.g. 16711680 becomes #ff0000. A non-numeric value
        // throws NumberFormatException.
        int rgb = Integer.parseInt(label.getAttribute("color"));
        colorScheme.getSymbolLabelColors().put(key, toHexString(new Color(rgb)));
      }

      nl = colorProfile.getElementsByTagName("relation");

      for (int i = 0; i < nl.getLength(); i++) {
        Element relation = (Element) nl.item(i);
        String key = relation.getAttribute("key");

        // HSB transforms are not supported for relations
        if (!isHSBColorTransform(relation) && isSolidColorTransform(relation)) {
          colorScheme.getRelationStrokes().put(key,
                  new MtbLiveStrokeDto(readSolidColorTransform(relation).color(), null, null));
        }
      }

      nl = colorProfile.getElementsByTagName("relation-label");

      for (int i = 0; i < nl.getLength(); i++) {
        Element label = (Element) nl.item(i);
        String key = label.getAttribute("key");
        int rgb = Integer.parseInt(label.getAttribute("color"));
        colorScheme.getRelationLabelColors().put(key, toHexString(new Color(rgb)));
      }

      // Border styles are kept under the symbol key as strokes, separately from the fill
      // transformers.
      nl = colorProfile.getElementsByTagName("border");

      for (int i = 0; i < nl.getLength(); i++) {
        Element borderElement = (Element) nl.item(i);
        String key = borderElement.getAttribute("key");
        MtbLiveStrokeDto stroke = LiveStyles.parseStroke(borderElement.getAttribute("style"));
        colorScheme.getSymbolBorderStrokes().put(key, stroke);
      }

      // Runs after the relation loop, so a relation-stroke with the same key replaces the
      // color-only stroke built above.
      nl = colorProfile.getElementsByTagName("relation-stroke");

      for (int i = 0; i < nl.getLength(); i++) {
        Element strokeElement = (Element) nl.item(i);
        String key = strokeElement.getAttribute("key");
        MtbLiveStrokeDto stroke = LiveStyles.parseStroke(strokeElement.getAttribute("style"));
        colorScheme.getRelationStrokes().put(key, stroke);
      }
    } else { // Old color map
      // In the old format each object element carries a type and an id; ids of symbol objects are
      // translated through the mapping, and every other type is treated as a relation.
      Map<String, String> symbolMap = getOldSymbolMapping();
      NodeList nl = colorProfile.getElementsByTagName("object");

      for (int i = 0; i < nl.getLength(); i++) {
        Element object = (Element) nl.item(i);
        String type = object.getAttribute("type");
        String key = object.getAttribute("id");

        if ("symbol".equals(type)) {
          // Unmapped symbol ids are skipped. Several old ids share a new id (TARGET and
          // TARGET_LOGO), so the later object overwrites the earlier one.
          String newID = symbolMap.get(key);

          if (newID != null) {
            loadOldObjectElement(
                object,
                newID,
                colorScheme.getSymbolTransformers(),
                colorScheme.getSymbolLabelColors());
          }
        } else {
            // A throwaway map catches the relation's transform, because only its color is kept,
            // and only when color() is non-null.
            Map<String, MtbLiveColorSchemeDto.ColorTransform> map = new HashMap<>();

          loadOldObjectElement(object, key, map, colorScheme.getRelationLabelColors());

          if (map.containsKey(key)) {
              MtbLiveColorSchemeDto.ColorTransform tr = map.get(key);

            if (tr.color() != null) {
              colorScheme.getRelationStrokes().put(key,
                      new MtbLiveStrokeDto(tr.color(), null, null));
            }
          }
        }
      }
    }

    return colorScheme;
  }

  /**
   * Returns empty when id is not a UUID. Only the first filter and first appearance-transform
   * descendants are used, and defaults stand in when either is missing. A missing or non-numeric
   * index makes Integer.parseInt throw, and that exception leaves getDecorators.
   */
  private Optional<MtbLiveDecoratorDto> decoratorFromXml(Element elem) {
    String id = elem.getAttribute("id");
    String title = elem.getAttribute("title");
    String index = elem.getAttribute("index");
    String objectType = elem.getAttribute("symbol-type");

    UUID uuid;

    try {
      uuid = UUID.fromString(id);
    } catch (IllegalArgumentException ex) {
      return Optional.empty();
    }

    NodeList filterElems = elem.getElementsByTagName("filter");
    NodeList appearanceElems = elem.getElementsByTagName("appearance-transform");

    MtbLiveDecoratorFilterDto filter = filterElems.getLength() == 0
        ? new MtbLiveDecoratorFilterDto()
        : decoratorFilterFromXml(filterElems.item(0));

    MtbLiveAppearanceDto appearance = appearanceElems.getLength() == 0
        ? new MtbLiveAppearanceDto()
        : appearanceFromXml(appearanceElems.item(0));

    return Optional.of(new MtbLiveDecoratorDto(
        uuid,
        title,
        Integer.parseInt(index),
        objectType,
        filter,
        appearance));
  }

  /**
   * Reads only direct element children and matches tag names case-insensitively. Values are
   * grouped by filter type in document order; e.g. two attribute-type children give ATTRIBUTE_TYPE
   * → [uuid1, uuid2]. Unknown tags are ignored, and a missing attribute adds an empty string.
   */
  private MtbLiveDecoratorFilterDto decoratorFilterFromXml(Node elem) {
    NodeList childNodes = elem.getChildNodes();
    Map<MtbLiveDecoratorFilterDto.FilterType, List<String>> filters = new HashMap<>();

    for (int i = 0; i < childNodes.getLength(); i++) {

      if (childNodes.item(i) instanceof Element child) {

        AbstractMap.SimpleEntry<MtbLiveDecoratorFilterDto.FilterType, String> filter = switch (child.getTagName().toLowerCase()) {
          case "attribute-type" -> new AbstractMap.SimpleEntry<>(
              MtbLiveDecoratorFilterDto.FilterType.ATTRIBUTE_TYPE,
              child.getAttribute("uuid"));

          case "data-type" -> new AbstractMap.SimpleEntry<>(
              MtbLiveDecoratorFilterDto.FilterType.DATA_TYPE,
              child.getAttribute("id"));

          case "symbol" -> new AbstractMap.SimpleEntry<>(
              MtbLiveDecoratorFilterDto.FilterType.SYMBOL_TYPE,
              child.getAttribute("type-id"));

          case "attribute" -> new AbstractMap.SimpleEntry<>(
              MtbLiveDecoratorFilterDto.FilterType.ATTRIBUTE_VALUE,
              child.getAttribute("value"));

          default -> null;
        };

        if (filter != null) {
          // The list for a filter type is created on its first value, so types that never occur
          // have no entry in the map.
          filters.computeIfAbsent(filter.getKey(), key -> new ArrayList<>()).add(filter.getValue());
        }

      }
    }

    return new MtbLiveDecoratorFilterDto(filters);
  }

  /**
   * Reads direct element children only. A later fill or label child overrides an earlier one, and
   * each stroke child replaces the stroke, with null when XmlHelper.stroke yields nothing.
   */
  private MtbLiveAppearanceDto appearanceFromXml(Node element) {
    MtbLiveAppearanceDto dto = new MtbLiveAppearanceDto();

    NodeList childNodes = element.getChildNodes();

    for (int i = 0; i < childNodes.getLength(); i++) {

      if (childNodes.item(i) instanceof Element child) {
        String name = child.getTagName().toLowerCase();

        if ("fill".equals(name) && child.hasAttribute("type")) {
          String type = child.getAttribute("type");

          // The fill type is compared case-insensitively; an rgb fill without a color attribute,
          // or an unrecognised type, leaves the fill unchanged.
          if ("rgb".equalsIgnoreCase(type) && child.hasAttribute("color")) {
            XmlHelper.color(child.getAttribute("color"))
                .ifPresent(color -> dto.setFill(new MtbLiveColorSchemeDto.ColorTransform(color)));
          } else if ("hsb".equalsIgnoreCase(type)
              && child.hasAttribute("h")
              && child.hasAttribute("s")
              && child.hasAttribute("b")) {
            Optional<Float> h = XmlHelper.aFloat(child.getAttribute("h"));
            Optional<Float> s = XmlHelper.aFloat(child.getAttribute("s"));
            Optional<Float> b = XmlHelper.aFloat(child.getAttribute("b"));

            // All three components must parse; otherwise the fill is left as it was.
            if (h.isPresent() && s.isPresent() && b.isPresent()) {
              dto.setFill(new MtbLiveColorSchemeDto.ColorTransform(
                  h.get(),
                  s.get(),
                  b.get()));
            }
          }
        }

        if ("stroke".equals(name)) {
          dto.setStroke(XmlHelper.stroke(child).orElse(null));
        }

        if ("label".equals(name) && child.hasAttribute("color")) {
          XmlHelper.color(child.getAttribute("color"))
              .ifPresent(color -> dto.setTextColor(MtbLiveColorSchemeDto.toHexString(color)));
        }

      }
    }

    return dto;
  }

  /**
   * Takes the text of the first hueDiff, saturationDiff and brightnessDiff descendants. A missing
   * element leads to a NullPointerException, and non-numeric text to a NumberFormatException.
   */
  private MtbLiveColorSchemeDto.ColorTransform readHSBColorTransform(Element e) {
    Element hue = (Element) e.getElementsByTagName("hueDiff").item(0);
    Element sat = (Element) e.getElementsByTagName("saturationDiff").item(0);
    Element br = (Element) e.getElementsByTagName("brightnessDiff").item(0);

    return new MtbLiveColorSchemeDto.ColorTransform(
        Float.parseFloat(hue.getTextContent()),
        Float.parseFloat(sat.getTextContent()),
        Float.parseFloat(br.getTextContent()));
  }

  /**
   * Converts the decimal color attribute to a hex string; the remaining three components are null.
   */
  private MtbLiveColorSchemeDto.ColorTransform readSolidColorTransform(Element e) {
    return new MtbLiveColorSchemeDto.ColorTransform(
        toHexString(new Color(Integer.parseInt(e.getAttribute("color")))),
        null,
        null,
        null);
  }

  /**
   * Case-sensitive match on the type attribute, unlike the case-insensitive fill type check in
   * appearanceFromXml.
   */
  private boolean isHSBColorTransform(Element element) {
    return "hsb".equals(element.getAttribute("type"));
  }

  private boolean isSolidColorTransform(Element element) {
    return "fill".equals(element.getAttribute("type"));
  }

  /**
   * Lowercase, two hex digits per channel, no alpha; e.g. new Color(255) gives #0000ff.
   */
  private static String toHexString(Color color) {
    return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
  }

  /**
   * Maps old symbol ids to new symbol keys. The map is rebuilt on every call.
   */
  private Map<String, String> getOldSymbolMapping() {
    Map<String, String> map = new HashMap<>();

    map.put("PROCESS", "PROCESS_PROCESS");
    map.put("ACTIVITY", "ACTIVITY_ACTIVITY");
    map.put("APPLICATION", "EXTERNAL_SYSTEM_APPLICATION");
    map.put("ARCHIVE", "EXTERNAL_SYSTEM_ARCHIVE");
    map.put("AND", "DECISION_AND");
    map.put("OR", "DECISION_OR");
    map.put("TARGET", "TARGET_TARGET");
    map.put("TARGET_LOGO", "TARGET_TARGET");
    map.put("INDICATOR_GAUGE", "INDICATOR_GAUGE");
    map.put("INDICATOR_TEXT", "INDICATOR_GAUGE");
    map.put("INDIVIDUAL_WOMAN", "INDIVIDUAL_WOMAN");
    map.put("INDIVIDUAL", "INDIVIDUAL_MAN");
    map.put("INDIVIDUAL_UNISEX", "INDIVIDUAL_UNISEX");
    map.put("BUSINESS_OBJECT", "BUSINESS_OBJECT_BUSINESS_OBJECT");
    map.put("EXTERNAL_SYSTEM", "EXTERNAL_SYSTEM_APPLICATION");
    map.put("FORUM", "FORUM_FORUM");
    map.put("INTERESTED_PARTY", "INTERESTED_PARTY_INTERESTED_PARTY");
    map.put("JOIN", "JOIN_JOIN");
    map.put("LOCATION", "LOCATION_LOCATION");
    map.put("ORGANISATION", "ORGANISATION_ORGANISATION");
    map.put("POSITION", "POSITION_FIGURE_FULL");
    map.put("POSSIBILITY", "POSSIBILITY_POSSIBILITY");
    map.put("PROBLEM", "PROBLEM_PROBLEM");
    map.put("PROJECT", "PROJECT_PROJECT");
    map.put("REQUIREMENT", "REQUIREMENT_REQUIREMENT");
    map.put("RISK", "RISK_RISK");
    map.put("ROLE", "ROLE_ROLE");
    map.put("TEXT", "TEXT_TEXT");
    map.put("TIME", "TIME_TIME");
    map.put("WEB_COMPONENT", "WEB_COMPONENT_WEB_COMPONENT");

    return map;
  }

  /**
   * Unlike the plugin-friendly format, the label color here comes from the text content of a
   * labelColor element, not from an attribute. The first transformer and first labelColor
   * descendants are used.
   */
  private void loadOldObjectElement(
      Element object,
      String key,
      Map<String, MtbLiveColorSchemeDto.ColorTransform> transformerMap,
      Map<String, String> labelColorMap) {
    Element transfElement = getElement(object, "transformer");

    if (transfElement != null) {
      if (isHSBColorTransform(transfElement)) {
          transformerMap.put(key, readHSBColorTransform(transfElement));
      } else if (isSolidColorTransform(transfElement)) {
        transformerMap.put(key, readSolidColorTransform(transfElement));
      }
    }

    Element labelElement = getElement(object, "labelColor");

    if (labelElement != null) {
      String color = toHexString(new Color(Integer.parseInt(labelElement.getTextContent())));
      labelColorMap.put(key, color);
    }
  }

  /**
   * Searches all descendants, not just children, and returns the first match or null when there is
   * none.
   */
  private static Element getElement(Element parent, String name) {
    NodeList nl = parent.getElementsByTagName(name);

    return nl.getLength() > 0 ? (Element) nl.item(0) : null;
  }
}
