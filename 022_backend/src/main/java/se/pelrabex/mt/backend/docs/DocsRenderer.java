/*
 * Turns one guide page, docs/guide/<id>.md on the classpath, into a full HTML page. CommonMark
 * with GFM tables parses the page, and a first visitor pass assigns unique heading ids, builds the
 * level-2 table of contents and rewrites doc:, reference: and spec: links. Rendering then uses
 * those ids in custom heading and fenced-code output. Overview and tasks pages get catalogue demo
 * markup, and the result is substituted into templates/api-docs-template.html. Target decides
 * whether links suit pages served by the backend or a static export tree. The class also reads
 * build version and commit from classpath properties and offers resource loading and HTML
 * escaping.
 */
package se.pelrabex.mt.backend.docs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Code;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.Heading;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.NodeRenderer;
import org.commonmark.renderer.html.HtmlRenderer;

/** Renders the shared task guide into runtime and standalone documentation packages. */
public final class DocsRenderer {
    /**
     * DEPLOYED links are relative to the served root and select pages by query. For example,
     * QUICKSTART becomes "./?page=" plus its id, and OVERVIEW becomes "./". STATIC links use file
     * names inside the export tree.
     */
    public enum Target {
        DEPLOYED, STATIC;

        public String page(DocPage page) {
            return this == STATIC ? page.filename() : "./" + (page == DocPage.OVERVIEW ? ""
                    : "?page=" + page.id());
        }

        public String reference() {
            return this == STATIC ? "reference/index.html" : "./swagger/";
        }

        public String logo() {
            return this == STATIC ? "reference/2c8-logo.svg" : "./2c8-logo.svg";
        }

        public String asset(String name) {
            return this == STATIC ? name : "./" + name;
        }

        public String script() {
            return this == STATIC ? "guide.js" : "./guide.js";
        }

        public String spec(String extension) {
            return this == STATIC ? "reference/openapi." + extension : "./api/v1/openapi." + extension;
        }
    }

    /**
     * With no export time, the template's export-time slot is left empty.
     */
    public String render(DocPage page, Target target) {
        return render(page, target, null);
    }

    /**
     * The page is parsed again on every call. Ids are computed in a full pass before rendering
     * because the renderer looks them up per heading.
     */
    public String render(DocPage page, Target target, Instant exportedAt) {
        var extensions = List.of(TablesExtension.create());
        var document = Parser.builder().extensions(extensions).build()
                .parse(resource("docs/guide/" + page.id() + ".md"));
        var headingIds = new IdentityHashMap<Node, String>();
        var occurrences = new HashMap<String, Integer>();
        var toc = new StringBuilder();
        document.accept(new AbstractVisitor() {
            @Override
            public void visit(Heading heading) {
                var title = plainText(heading);
                // Trace: "What's new in v2?" lowercases, loses the apostrophe to give "whats new
                // in v2?", becomes "whats-new-in-v2-" and is trimmed to "whats-new-in-v2".
                var slug = title.toLowerCase(Locale.ROOT).replace("'", "").replaceAll("[^a-z0-9]+", "-")
                        .replaceAll("^-|-$", "");
                // Titles with no letters or digits, such as "???", would otherwise give an empty
                // id.
                if (slug.isEmpty()) {
                    slug = "section";
                }
                // Repeated slugs get a counter: the second "setup" heading becomes "setup-2" and
                // the third "setup-3".
                var count = occurrences.merge(slug, 1, Integer::sum);
                var id = count == 1 ? slug : slug + "-" + count;
                headingIds.put(heading, id);
                if (heading.getLevel() == 2) {
                    toc.append("<a href=\"#").append(id).append("\">")
                            .append(escape(title)).append("</a>");
                }
                // Visiting children lets links inside headings be rewritten too.
                visitChildren(heading);
            }

            @Override
            public void visit(Link link) {
                var destination = link.getDestination();
                // "doc:tasks#step" splits at the first '#' only, giving the target's link for that
                // page followed by "#step".
                if (destination.startsWith("doc:")) {
                    var parts = destination.substring(4).split("#", 2);
                    link.setDestination(target.page(DocPage.fromString(parts[0]))
                            + (parts.length == 2 ? "#" + parts[1] : ""));
                } else if (destination.startsWith("reference:")) {
                    // The part after "reference:" (10 characters) is appended to the reference
                    // path, so "#tag" becomes "reference/index.html#tag" for STATIC.
                    link.setDestination(target.reference() + destination.substring(10));
                } else if (destination.startsWith("spec:")) {
                    var extension = destination.substring(5);
                    // Only the two formats that export and deployment provide are accepted;
                    // anything else fails the whole render.
                    if (!extension.equals("json") && !extension.equals("yaml")) {
                        throw new IllegalArgumentException("Unknown OpenAPI format");
                    }
                    link.setDestination(target.spec(extension));
                }
                visitChildren(link);
            }
        });

        var content = HtmlRenderer.builder()
                .extensions(extensions)
                .attributeProviderFactory(context -> (node, tagName, attributes) -> {
                    if (headingIds.containsKey(node)) {
                        attributes.put("id", headingIds.get(node));
                    }
                    // Links whose rewritten destination starts with the reference path are tagged
                    // so they can be styled apart.
                    if (node instanceof Link link && link.getDestination().startsWith(target.reference())) {
                        attributes.put("class", "reference-link");
                    }
                })
                .nodeRendererFactory(context -> new NodeRenderer() {
                    // Numbers fenced code blocks in render order, giving ids code-1, code-2 and so
                    // on that the copy buttons reference.
                    private int codeNumber;

                    @Override
                    public Set<Class<? extends Node>> getNodeTypes() {
                        // Only headings and fenced code blocks bypass the default HTML rendering.
                        return Set.of(Heading.class, FencedCodeBlock.class);
                    }

                    @Override
                    public void render(Node node) {
                        var html = context.getWriter();
                        if (node instanceof Heading heading) {
                            var tag = "h" + heading.getLevel();
                            var id = headingIds.get(heading);
                            html.tag(tag, Map.of("id", id));
                            for (var child = heading.getFirstChild(); child != null; child = child.getNext()) {
                                context.render(child);
                            }
                            // Levels 2 and deeper get a "#" self-link whose accessible label
                            // repeats the heading's plain text.
                            if (heading.getLevel() > 1) {
                                html.tag("a", Map.of("class", "heading-link", "href", "#" + id,
                                        "aria-label", "Link to " + plainText(heading)));
                                html.text("#");
                                html.tag("/a");
                            }
                            html.tag("/" + tag);
                            html.line();
                        } else if (node instanceof FencedCodeBlock code) {
                            // The first word of the info string is the language: "json excerpt"
                            // gives language json and the label "JSON · excerpt". An empty info
                            // string gives "Text" and class "language-".
                            var language = code.getInfo().split("\\s+", 2)[0];
                            var label = switch (language) {
                                case "bash" -> "Bash / cURL";
                                case "json" -> code.getInfo().contains("excerpt") ? "JSON · excerpt" : "JSON";
                                case "http" -> "HTTP request";
                                default -> "Text";
                            };
                            var id = "code-" + ++codeNumber;
                            html.raw("<figure class=\"code-example\"><figcaption><span>"
                                    + escape(label)
                                    + "</span><button type=\"button\" class=\"copy-button\" data-copy-target=\""
                                    + id + "\" hidden>Copy</button><span class=\"copy-status\" role=\"status\"></span></figcaption>");
                            html.tag("pre");
                            html.tag("code", Map.of("id", id, "class", "language-" + language));
                            // text() escapes the literal, so code samples cannot inject markup.
                            html.text(code.getLiteral());
                            html.raw("</code></pre></figure>");
                            html.line();
                        }
                    }
                })
                .build()
                .render(document);
        // Only the overview and tasks pages get demo assets. Each HTML comment marker is replaced
        // by CatalogueDemo output, with true for the preview marker and false for the demo marker.
        var demo = page == DocPage.OVERVIEW || page == DocPage.TASKS;
        if (demo) {
            content = content.replace("<!-- catalogue-preview -->", CatalogueDemo.render(target, true))
                    .replace("<!-- catalogue-demo -->", CatalogueDemo.render(target, false));
        }
        var demoAssets = demo
                ? "<link rel=\"stylesheet\" href=\"" + target.asset("catalogue-demo.css") + "\">"
                        + "<script src=\"" + target.asset("catalogue-demo.js") + "\" defer></script>"
                : "";

        // Every page is listed in enum order, and the current one is marked with aria-current.
        var navigation = new StringBuilder();
        for (var entry : DocPage.values()) {
            navigation.append("<a href=\"").append(target.page(entry)).append("\"");
            if (entry == page) {
                navigation.append(" aria-current=\"page\"");
            }
            navigation.append(">").append(escape(entry.title())).append("</a>");
        }
        var pages = DocPage.values();
        var adjacent = new StringBuilder();
        // Previous and next follow enum order, so the first page has no previous link and the last
        // has no next.
        if (page.ordinal() > 0) {
            adjacent.append(adjacentLink("Previous", pages[page.ordinal() - 1], target));
        }
        if (page.ordinal() < pages.length - 1) {
            adjacent.append(adjacentLink("Next", pages[page.ordinal() + 1], target));
        }
        var environment = target == Target.STATIC
                ? "This is a documentation snapshot. Make requests on your own 2c8 server; the public reference cannot execute them."
                : "This guide is served by your 2c8 backend. Open this server's Swagger to try requests with your API key.";
        var timestamp = exportedAt == null ? ""
                : "<span>Documentation exported <time datetime=\"" + exportedAt + "\">"
                        + exportedAt + "</time></span>";
        // The content is substituted last, so placeholder-like text inside the guide is never
        // replaced by the earlier calls.
        return resource("templates/api-docs-template.html")
                .replace("${demoAssets}", demoAssets)
                .replace("${title}", escape(page.title()))
                .replace("${navigation}", navigation)
                .replace("${toc}", toc)
                .replace("${adjacent}", adjacent)
                .replace("${environment}", environment)
                .replace("${exportTime}", timestamp)
                .replace("${script}", target.script())
                .replace("${overview}", target.page(DocPage.OVERVIEW))
                .replace("${quickstart}", target.page(DocPage.QUICKSTART))
                .replace("${reference}", target.reference())
                .replace("${logo}", target.logo())
                .replace("${json}", target.spec("json"))
                .replace("${yaml}", target.spec("yaml"))
                .replace("${version}", escape(buildVersion()))
                .replace("${content}", content);
    }

    private static String adjacentLink(String label, DocPage page, Target target) {
        return "<a href=\"" + target.page(page) + "\"><span>" + label + "</span>"
                + escape(page.title()) + "</a>";
    }

    /**
     * Only Text and Code literals are collected; other inline nodes contribute through their
     * children. For example, "Use `curl` *now*" gives "Use curl now".
     */
    private static String plainText(Node node) {
        var text = new StringBuilder();
        node.accept(new AbstractVisitor() {
            @Override
            public void visit(Text value) {
                text.append(value.getLiteral());
            }

            @Override
            public void visit(Code value) {
                text.append(value.getLiteral());
            }
        });
        return text.toString();
    }

    /**
     * Returns "unknown" when mvn.properties or its key is absent; DocsExporter refuses to export
     * in that case.
     */
    public static String buildVersion() {
        return property("mvn.properties", "revision");
    }

    public static String buildCommit() {
        return property("git.properties", "git.commit.id.full");
    }

    /**
     * A missing file or key yields "unknown", while a read failure is rethrown unchecked.
     */
    private static String property(String name, String key) {
        try (var stream = DocsRenderer.class.getClassLoader().getResourceAsStream(name)) {
            if (stream == null) {
                return "unknown";
            }
            var properties = new Properties();
            properties.load(stream);
            return properties.getProperty(key, "unknown");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads from the classpath as UTF-8 and fails with IllegalStateException when the resource is
     * absent.
     */
    public static String resource(String name) {
        try (var stream = DocsRenderer.class.getClassLoader().getResourceAsStream(name)) {
            if (stream == null) {
                throw new IllegalStateException("Missing documentation resource: " + name);
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * '&' is replaced first so the entities added afterwards are not escaped again.
     */
    public static String escape(String text) {
        return text
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
