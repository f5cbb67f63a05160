/*
 * Filters every request so API calls and requests for files pass on as usual, while any other path
 * is forwarded to the root resource.
 */
package se.pelrabex.mt.web.api.config;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;
import java.util.regex.Pattern;

@WebFilter(filterName = "ConfigRoutingFilter", urlPatterns = {"/*"})
public class ConfigRoutingFilter extends HttpFilter {
    
    private final Pattern filePattern = Pattern.compile("/[^/?]*\\.[A-Za-z]*$");
    
    @Override
    protected void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        if (isApiRequest(req)) {
            chain.doFilter(req, res);
        } else if(filePattern.matcher(req.getRequestURI()).find()) {
            chain.doFilter(req, res);
        } else {
            // The forward is not filtered again, since a @WebFilter without dispatcherTypes only
            // sees REQUEST dispatches.
            req.getRequestDispatcher("/").forward(req, res);
        }
    }
    
    // Prefixes include the context path because getRequestURI returns it.
    private final Set<String> apiPaths = Set.of(
            "/MTServer-WEB/ws/",
            "/MTServer-WEB/notification/");
    
    private boolean isApiRequest(HttpServletRequest req) {
        String uri = req.getRequestURI();
        return apiPaths.stream().anyMatch(uri::startsWith);
    }
}
