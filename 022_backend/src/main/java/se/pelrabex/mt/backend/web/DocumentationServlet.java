/*
 * Serves the HTML documentation page at the web app root and at /index.html, picking the page from
 * the lang and page query parameters and rendering it through the injected bean.
 */
package se.pelrabex.mt.backend.web;

import jakarta.inject.Inject;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import se.pelrabex.mt.backend.docs.DocPage;
import se.pelrabex.mt.backend.ejb.beans.APIDocsBean;

@WebServlet(urlPatterns = {"", "/index.html"})
public class DocumentationServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Inject
    private transient APIDocsBean apiDocsBean;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        DocPage page;
        try {
            page = DocPage.select(req.getParameter("lang"), req.getParameter("page"));
        } catch (IllegalArgumentException exception) {
            // An IllegalArgumentException from the page selection ends the request as a 400
            // carrying its message, before any content type is set.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, exception.getMessage());
            return;
        }
        resp.setContentType("text/html");
        // The encoding must be set before getWriter is called for UTF-8 to apply to the written
        // page.
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(this.apiDocsBean.getDocs(page));
    }
}
