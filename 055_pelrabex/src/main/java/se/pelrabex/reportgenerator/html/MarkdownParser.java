/*
 * Converts Markdown to an HTML fragment with the CommonMark library, escaping any raw HTML in the
 * input and passing link and image URLs through the renderer's sanitizer. A custom attribute
 * provider gives headings an id built from their plain text, so sections can be linked by anchor.
 */
package se.pelrabex.reportgenerator.html;

import java.lang.reflect.Method;
import java.util.Map;

import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.AttributeProvider;
import org.commonmark.renderer.html.AttributeProviderContext;
import org.commonmark.renderer.html.AttributeProviderFactory;
import org.commonmark.renderer.html.HtmlRenderer;

public class MarkdownParser {
    private final Parser parser = Parser.builder().build();
    private final HtmlRenderer renderer = HtmlRenderer.builder()
            .escapeHtml(true)
            .sanitizeUrls(true)
            .attributeProviderFactory(new AttributeProviderFactory() {
                @Override
                public AttributeProvider create(AttributeProviderContext context) {
                    // Gives headings an id derived from their text
                    return new HeadingIdAttributeProvider();
                }
            })
            .build();

    public String toHtml(String markdownText) {
        Node document = parser.parse(markdownText);
        return renderer.render(document);
    }

    private static class HeadingIdAttributeProvider implements AttributeProvider {
        @Override
        public void setAttributes(Node node, String tagName, Map<String, String> attributes) {
            // Called for every rendered element; only nodes whose class simple name is Heading get
            // an attribute added.
            if (node == null || !node.getClass().getSimpleName().equals("Heading")) {
                return;
            }

            String headingText = getHeadingText(node);
            if (headingText != null && !headingText.isEmpty()) {
                // Ids are only lowercased with spaces turned to hyphens, so 'Model Overview' gives
                // model-overview; a heading whose text trims to empty gets no id, and headings
                // with equal text get equal ids.
                String id = headingText.toLowerCase().replace(" ", "-");
                attributes.put("id", id);
            }
        }

        private String getHeadingText(Node headingNode) {
            StringBuilder sb = new StringBuilder();
            collectText(headingNode, sb);
            return sb.toString().trim();
        }

        /**
         * Depth-first walk that appends Text literals and recurses into every other node. Inline
         * code is not a Text node and has no children, so 'Use `foo` now' collects 'Use  now' and
         * yields the id use--now.
         */
        private void collectText(Node node, StringBuilder sb) {
            if (node == null) {
                return;
            }
            Node child = node.getFirstChild();
            while (child != null) {
                String className = child.getClass().getSimpleName();
                if (className.equals("Text")) {
                    try {
                        // If reflection fails, a direct cast is tried; nodes that are not Text add
                        // nothing.
                        Method getLiteralMethod = child.getClass().getMethod("getLiteral");
                        String literal = (String) getLiteralMethod.invoke(child);
                        if (literal != null) {
                            sb.append(literal);
                        }
                    } catch (Exception e) {
                        // Fallback if reflection fails
                        if (child instanceof Text) {
                            sb.append(((Text) child).getLiteral());
                        }
                    }
                } else {
                    collectText(child, sb);
                }
                child = child.getNext();
            }
        }
    }
}
