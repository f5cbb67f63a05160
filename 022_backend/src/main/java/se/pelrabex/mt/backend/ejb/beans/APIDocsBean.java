/*
 * Serves documentation HTML per page: the first request for a page renders it with a new
 * DocsRenderer for the deployed target, and later requests return the cached string.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Singleton;

import java.util.EnumMap;
import java.util.Map;

import se.pelrabex.mt.backend.docs.DocPage;
import se.pelrabex.mt.backend.docs.DocsRenderer;

@Singleton
public class APIDocsBean {

    private final Map<DocPage, String> cachedHtml = new EnumMap<>(DocPage.class);

    public String getDocs(DocPage page) {
        return cachedHtml.computeIfAbsent(page,
                                          pageId -> new DocsRenderer().render(
                                          pageId, DocsRenderer.Target.DEPLOYED));
    }

}
