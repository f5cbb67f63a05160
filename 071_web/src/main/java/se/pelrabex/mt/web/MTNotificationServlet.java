/*
 * Turns a token from the request path under /notification/ into a redirect. The injected
 * notification bean resolves the token to a URI, which is answered with 302 and a Location header,
 * or with 404 when the bean returns null. On init, the servlet also records the context path as a
 * JVM system property if none is set yet.
 */
package se.pelrabex.mt.web;

import jakarta.ejb.EJB;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.web.beans.store.MTNotificationLocal;

/**
 * Redirects a request for a particular token to the corresponding MT web UI URL.
 *
 */
@WebServlet(name = "MTNotification", urlPatterns = {"/notification/*"})
public class MTNotificationServlet extends HttpServlet {
    
    @EJB
    MTNotificationLocal notificationBean;

    @Override
    public void init() throws ServletException {
        // The property is JVM-wide, so the first value set, here or elsewhere, is kept and later
        // inits leave it alone.
        if (System.getProperty("context.path") == null) {
            System.setProperty("context.path", getServletContext().getContextPath());
        }
    }
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {        
        String userAgent = request.getHeader("User-Agent");
        if (userAgent != null && userAgent.contains("BingPreview")) {
            // Ignore BingPreview requests
            Logger.getLogger(MTNotificationServlet.class.getName()).log(Level.INFO, "BingPreview request ignored");
            // Returning 400 here means the bean is never asked about the token for these requests.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        String pathInfo = request.getPathInfo();
        // Path info begins with a slash, so /abc yields token abc, while a bare /notification/
        // leaves an empty token and gets 400.
        if (pathInfo == null || pathInfo.substring(1).isEmpty()) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        String token = pathInfo.substring(1);
        URI uri = notificationBean.getURIfromToken(token);
        if (uri != null) {
            response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
            response.setHeader("Location", uri.toString());
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

}
