/*
 * Times each request under /ws/api/v2/ through the injected metrics bean, keyed by HTTP method and
 * request URI, for example GET /app/ws/api/v2/items.
 */
package se.pelrabex.mt.web;

import jakarta.inject.Inject;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import se.pelrabex.mt.web.beans.store.monitor.StoreMetrics;

@WebFilter(urlPatterns = {"/ws/api/v2/*"})
public class MetricsFilter implements Filter {

    @Inject
    private StoreMetrics metrics;

    @Override
    public final void doFilter(ServletRequest req, ServletResponse res,
            FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        metrics.startMethod(request.getMethod() + " " + request.getRequestURI());
        try {
            chain.doFilter(req, res);
        } finally {
            metrics.endMethod();
        }
    }

    // Nothing is set up or released, since the filter keeps no state besides the injected bean.
    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
