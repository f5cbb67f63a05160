/*
 * Builds the HTML for a sample model-catalogue walkthrough from a bundled JSON fixture. render
 * parses the fixture, then emits either a short preview of model titles linking to the tasks page,
 * or a full block in which renderModel draws one SVG diagram per model, inspector panels, the
 * description, documents and a list of example API calls. Each call is drawn by renderCall, and
 * its JSON is printed by code and appendJson. Every lookup goes through the fixture's "calls" map,
 * keyed by name, and each model entry names the keys of its canvas, descriptions and documents
 * calls. Page and reference links come from the DocsRenderer.Target passed in.
 */
package se.pelrabex.mt.backend.docs;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Renders the bundled sample model catalogue used in the documentation. */
public final class CatalogueDemo {
  private CatalogueDemo() {}

  /**
   * Parses a fresh tree on every call, so each render rereads the resource; an I/O failure
   * surfaces as UncheckedIOException.
   */
  public static JsonNode fixture() {
    try {
      return io.swagger.v3.core.util.Json.mapper()
          .readTree(DocsRenderer.resource("docs/catalogue-demo.json"));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static String esc(String value) {
    return DocsRenderer.escape(value);
  }

  /**
   * path never yields null, so a missing call key gives a MissingNode, and later asText calls
   * return empty strings instead of throwing.
   */
  private static JsonNode response(JsonNode fixture, String key) {
    return fixture.path("calls").path(key).path("response");
  }

  /**
   * Reads titles.<fixture language>.title; for example, language "en" reads titles.en.title.
   */
  private static String title(JsonNode fixture, JsonNode value) {
    return value
        .path("titles")
        .path(fixture.path("language").asText())
        .path("title")
        .asText();
  }

  /**
   * Scans the "models" call's data by uuid; a model entry whose id is absent there aborts the
   * whole render with this exception.
   */
  private static JsonNode model(JsonNode fixture, String id) {
    for (JsonNode value : response(fixture, "models").path("data")) {
      if (value.path("uuid").asText().equals(id)) return value;
    }
    throw new IllegalArgumentException("Missing sample model " + id);
  }

  public static String render(DocsRenderer.Target target, boolean preview) {
    JsonNode data = fixture();
    // Requires at least one repository in the response, because get(0) on an empty or missing
    // array returns null and the chained path call would then throw.
    String repository = response(data, "repositories").path("data").get(0).path("name").asText();
    StringBuilder out =
        new StringBuilder(
            "<section class=\"catalogue-demo"
                + (preview ? " demo-preview" : "")
                + "\" aria-label=\"Sample model catalogue\">");
    out.append(
            "<p class=\"demo-badge\">Sample data — no connection to your server</p><h3>")
        .append(esc(repository))
        .append("</h3>");
    if (preview) {
      out.append(
              "<p>Explore two models, then select their shapes and connections to see the API data behind them.</p><div class=\"demo-preview-models\">");
      // Iterates the fixture's own "models" list, not the API response; each entry id must resolve
      // through model().
      for (JsonNode entry : data.path("models")) {
        out.append("<span>")
            .append(esc(title(data, model(data, entry.path("id").asText()))))
            .append("</span>");
      }
      out.append("</div><p><a class=\"demo-launch\" href=\"")
          .append(target.page(DocPage.TASKS))
          .append("#explore-a-sample-integration\">Explore the sample →</a></p>");
    } else {
      out.append(
          "<p>Simplified teaching diagrams, not exact 2c8 notation. Choose a model, then a shape or connection. Both models reuse the same Customer symbol.</p>");
      // Button ids match the data-model-id of the articles emitted below, one article per fixture
      // model entry.
      out.append("<div class=\"demo-model-picker\" aria-label=\"Choose a sample model\" hidden>");
      for (JsonNode entry : data.path("models")) {
        String id = entry.path("id").asText();
        out.append("<button type=\"button\" data-demo-model=\"")
            .append(id)
            .append("\" aria-pressed=\"false\">")
            .append(esc(title(data, model(data, id))))
            .append("</button>");
      }
      out.append("</div><p class=\"demo-live\" role=\"status\" aria-live=\"polite\"></p>");
      for (JsonNode entry : data.path("models"))
        renderModel(out, data, entry, target);
      out.append("<p class=\"demo-next\">Ready to use your own data? <a href=\"")
          .append(target.page(DocPage.QUICKSTART))
          .append("\">Follow the server quickstart</a>.</p>");
    }
    return out.append("</section>").toString();
  }

  private static void renderModel(
      StringBuilder out, JsonNode data, JsonNode entry, DocsRenderer.Target target) {
    String id = entry.path("id").asText();
    String name = title(data, model(data, id));
    // The entry's "canvas" value is a call key, and that call's response holds the vertices and
    // edges.
    JsonNode canvas = response(data, entry.path("canvas").asText());
    out.append("<article class=\"demo-model\" data-model-id=\"")
        .append(id)
        .append("\" data-model-name=\"")
        .append(esc(name))
        .append("\"><h4>")
        .append(esc(name))
        .append("</h4><div class=\"demo-workspace\"><div>");
    out.append("<svg class=\"demo-canvas\" viewBox=\"0 0 480 180\" role=\"group\" aria-label=\"")
        .append(esc(name))
        .append("; simplified diagram\">");
    // Only the first edge is drawn, so the canvas needs at least one edge.
    JsonNode edge = canvas.path("edges").get(0);
    String edgeId = edge.path("uuid").asText();
    // The reverse flag mirrors both the arrowhead and the vertex order, so the arrow still runs in
    // the intended direction.
    boolean reverse = entry.path("illustration").path("reverse").asBoolean();
    // The edge spans x 180 to 300, exactly the gap between the two 160-wide boxes placed at x 20
    // and x 300 in the 480-wide viewBox.
    out.append("<a href=\"#demo-")
        .append(edgeId)
        .append("\" data-demo-select=\"")
        .append(edgeId)
        .append(
            "\" aria-label=\"Select connection from Customer to activity\"><rect class=\"demo-edge-area\" x=\"180\" y=\"58\" width=\"120\" height=\"72\"/><path class=\"demo-edge-hit\" d=\"M180 80 H300\"/><path class=\"demo-edge-line\" d=\"")
        .append(
            reverse
                ? "M300 80 H180 M192 72 L180 80 L192 88"
                : "M180 80 H300 M288 72 L300 80 L288 88")
        .append("\"/><text x=\"240\" y=\"112\">Connection</text></a>");
    int index = 0;
    for (JsonNode vertex : canvas.path("vertices")) {
      String vid = vertex.path("uuid").asText();
      String symbol = vertex.path("symbol").asText();
      // A vertex's symbol id doubles as the key of the call that returns that symbol.
      String label = title(data, response(data, symbol));
      // The first vertex goes at x 20 and the rest at x 300, or the other way round when reversed:
      // with reverse true, index 0 gives (true != true) = false, so x is 300. A third vertex would
      // stack on the second.
      int x = ((index++ == 0) != reverse) ? 20 : 300;
      out.append("<a href=\"#demo-")
          .append(vid)
          .append("\" data-demo-select=\"")
          .append(vid)
          .append("\" aria-label=\"Select ")
          .append(esc(label))
          .append(" shape\"><rect x=\"")
          .append(x)
          .append("\" y=\"45\" width=\"160\" height=\"70\" rx=\"9\"/><text x=\"")
          .append(x + 80)
          .append("\" y=\"77\">")
          .append(esc(label))
          .append("</text><text class=\"demo-shape-caption\" x=\"")
          .append(x + 80)
          .append("\" y=\"98\">Symbol placed as a vertex</text></a>");
    }
    out.append(
            "</svg><div class=\"demo-element-picker\" aria-label=\"Select a diagram element\" hidden>");
    // These buttons mirror the SVG anchors and use the same data-demo-select ids.
    for (JsonNode vertex : canvas.path("vertices"))
      out.append("<button type=\"button\" data-demo-select=\"")
          .append(vertex.path("uuid").asText())
          .append("\" aria-pressed=\"false\">")
          .append(esc(title(data, response(data, vertex.path("symbol").asText()))))
          .append("</button>");
    out.append("<button type=\"button\" data-demo-select=\"")
        .append(edgeId)
        .append("\" aria-pressed=\"false\">Connection</button></div>");
    out.append(
        "<p class=\"demo-caption\">Illustrative layout. Select a shape or use the element buttons to inspect its data.</p></div><div class=\"demo-inspector\">");
    // Each section id "demo-<vertex uuid>" is the target of the matching SVG anchor's href, so the
    // links resolve inside the page.
    for (JsonNode vertex : canvas.path("vertices")) {
      String vid = vertex.path("uuid").asText();
      String sid = vertex.path("symbol").asText();
      out.append("<section id=\"demo-")
          .append(vid)
          .append("\" data-demo-detail=\"")
          .append(vid)
          .append("\" data-symbol-id=\"")
          .append(sid)
          .append("\" data-selection-label=\"")
          .append(esc(title(data, response(data, sid))))
          .append("\"><h5>")
          .append(esc(title(data, response(data, sid))))
          .append(
              "</h5><p>This shape is a <strong>vertex</strong>: one placement in this model. Its <strong>symbol</strong> is the reusable object behind it.</p><dl><dt>Vertex ID</dt><dd>")
          .append(vid)
          .append("</dd><dt>Symbol ID</dt><dd>")
          .append(sid)
          .append("</dd></dl>");
      // The reuse note appears only on the vertex whose symbol equals the fixture's sharedSymbol.
      if (sid.equals(data.path("sharedSymbol").asText()))
        out.append(
                "<p>Customer appears in both models: the symbol ID stays the same, while the vertex ID and placement change.</p><button type=\"button\" data-demo-reuse=\"")
            .append(sid)
            .append("\" hidden>Find this symbol in the other model</button>");
      out.append("</section>");
    }
    out.append("<section id=\"demo-")
        .append(edgeId)
        .append("\" data-demo-detail=\"")
        .append(edgeId)
        .append("\" data-from=\"")
        .append(edge.path("fromVertex").asText())
        .append("\" data-to=\"")
        .append(edge.path("toVertex").asText())
        .append(
            "\" data-selection-label=\"Connection\"><h5>Connection</h5><p>This <strong>edge</strong> connects the two vertices and implicitly defines the modeled relation. There is no separate relation entity to fetch.</p><dl><dt>Edge ID</dt><dd>")
        .append(edgeId)
        .append("</dd><dt>From vertex</dt><dd>")
        .append(edge.path("fromVertex").asText())
        .append("</dd><dt>To vertex</dt><dd>")
        .append(edge.path("toVertex").asText())
        .append("</dd></dl></section></div></div>");
    // Takes the first description record and reads content.<language>.text, so that response needs
    // at least one data entry.
    String description =
        response(data, entry.path("descriptions").asText())
            .path("data")
            .get(0)
            .path("content")
            .path(data.path("language").asText())
            .path("text")
            .asText();
    // Tags are stripped before escaping; for example, "<p>Hi <b>you</b></p>" becomes "Hi you".
    out.append("<div class=\"demo-information\"><section><h5>Description</h5><p>")
        .append(esc(description.replaceAll("<[^>]*>", "")))
        .append(
            "</p><p class=\"demo-caption\">A rich-text value in a configured field.</p></section><section><h5>Associated document</h5>");
    // Reads the fixed "resolved" call, so every model shows the same documents.
    for (JsonNode doc : response(data, "resolved"))
      out.append("<p><strong>")
          .append(esc(doc.path("title").asText()))
          .append(
              "</strong></p><p class=\"demo-caption\">Resolved metadata; this does not download a file. Placeholder URL: <span>")
          .append(esc(doc.path("link").asText()))
          .append("</span></p>");
    out.append(
        "</section></div><details class=\"more-detail demo-api\"><summary>Show the API requests</summary>")
        .append(
            "<p>These are bundled example responses, not executed requests. Highlighted JSON belongs to the selected element. Canvas and language responses show relevant fields; your server can return more.</p>");
    // Call order: repositories, models, languages, the canvas, one symbol call per vertex,
    // descriptions, documents, sources, resolved.
    List<String> keys =
        new ArrayList<>(List.of("repositories", "models", "languages", entry.path("canvas").asText()));
    for (JsonNode vertex : canvas.path("vertices")) keys.add(vertex.path("symbol").asText());
    keys.addAll(
        List.of(
            entry.path("descriptions").asText(),
            entry.path("documents").asText(),
            "sources",
            "resolved"));
    int number = 0;
    // The numeric suffix makes ids unique across models; for example, model "m1" gets "m1-0",
    // "m1-1" and so on, which become "demo-code-m1-0" and so on in code.
    for (String key : keys) renderCall(out, data, key, target, id + "-" + (number++));
    out.append("</details></article>");
  }

  private static void renderCall(
      StringBuilder out, JsonNode data, String key, DocsRenderer.Target target, String unique) {
    JsonNode call = data.path("calls").path(key);
    // The first query pair gets '?' and later pairs get '&', and all pairs get '&' if the path
    // already has '?'. Values are UTF-8 URL-encoded and keys are not; for example, {lang:"en",
    // q:"a b"} yields "?lang=en&q=a+b".
    StringBuilder url = new StringBuilder(call.path("path").asText());
    call.path("query")
        .fields()
        .forEachRemaining(
            e ->
                url.append(url.indexOf("?") < 0 ? '?' : '&')
                    .append(e.getKey())
                    .append('=')
                    .append(
                        URLEncoder.encode(
                            e.getValue().asText(), StandardCharsets.UTF_8)));
    String op = call.path("operation").asText();
    // Picks the Swagger UI tag for the "#/Tag/operation" deep link below; any unlisted operation
    // falls back to Models.
    String tag =
        switch (op) {
          case "getRepositories" -> "Repositories";
          case "getLanguages" -> "Languages";
          case "getCanvas" -> "Canvas";
          case "getSymbol" -> "Symbols";
          case "getModelDescriptions" -> "Descriptions";
          case "getDocumentSources", "resolveDocuments" -> "Documents";
          default -> "Models";
        };
    // data-call-symbol carries the response uuid only for getSymbol and is empty for every other
    // operation.
    out.append("<details class=\"demo-call\" data-demo-operation=\"")
        .append(op)
        .append("\" data-call-symbol=\"")
        .append(op.equals("getSymbol") ? call.path("response").path("uuid").asText() : "")
        .append("\"><summary>")
        .append(esc(op))
        .append("</summary><p class=\"demo-request\"><strong>")
        .append(call.path("method").asText())
        .append("</strong> ")
        .append(esc(url.toString()))
        .append("</p><p><a href=\"")
        .append(target.reference())
        .append("#/")
        .append(tag)
        .append('/')
        .append(op)
        .append("\">Open this operation in Swagger</a></p>");
    // A request body is shown only when the fixture call has one, and its "-request" suffix keeps
    // its id apart from the response block.
    if (call.has("request"))
      code(out, call.path("request"), unique + "-request", "JSON request body");
    code(out, call.path("response"), unique, "Example HTTP 200 · JSON");
    out.append("</details>");
  }

  /**
   * The copy button's data-copy-target equals the code element's id "demo-code-<id>".
   */
  private static void code(StringBuilder out, JsonNode value, String id, String label) {
    out.append("<figure class=\"code-example\"><figcaption><span>")
        .append(label)
        .append("</span><button type=\"button\" class=\"copy-button\" data-copy-target=\"demo-code-")
        .append(id)
        .append("\" hidden>Copy</button><span class=\"copy-status\" role=\"status\"></span>")
        .append("</figcaption><pre><code id=\"demo-code-")
        .append(id)
        .append("\" class=\"language-json\">");
    appendJson(out, value, 0);
    out.append("</code></pre></figure>");
  }

  /**
   * Pretty-prints JSON by hand with two spaces per depth. Any object with a uuid is wrapped in a
   * data-json-entity span, and the wrapping nests, so inner entities get their own spans. For
   * example, {"uuid":"a","n":[1]} prints as "{", then "uuid": "a", and "n": [ with 1 at depth 2,
   * then "]" and "}".
   */
  private static void appendJson(StringBuilder out, JsonNode node, int depth) {
    boolean entity = node.isObject() && node.has("uuid");
    if (entity) out.append("<span data-json-entity=\"").append(esc(node.path("uuid").asText())).append("\">");
    // Empty containers and scalars fall to toString, giving "{}", "[]", or quoted and escaped
    // strings.
    if (node.isContainerNode() && !node.isEmpty()) {
      boolean object = node.isObject();
      out.append(object ? "{" : "[");
      var fields = node.fields();
      var items = node.elements();
      int index = 0;
      // One loop drives whichever iterator matches the container kind; the other iterator is never
      // advanced.
      while (object ? fields.hasNext() : items.hasNext()) {
        if (index++ > 0) out.append(',');
        out.append('\n').append("  ".repeat(depth + 1));
        JsonNode child;
        if (object) {
          var field = fields.next();
          // Serializing the key through Jackson yields a quoted JSON string with JSON escapes,
          // which is then HTML-escaped.
          out.append(esc(io.swagger.v3.core.util.Json.mapper().valueToTree(field.getKey()).toString()))
              .append(": ");
          child = field.getValue();
        } else {
          child = items.next();
        }
        appendJson(out, child, depth + 1);
      }
      out.append('\n').append("  ".repeat(depth)).append(object ? "}" : "]");
    } else {
      out.append(esc(node.toString()));
    }
    if (entity) out.append("</span>");
  }
}
