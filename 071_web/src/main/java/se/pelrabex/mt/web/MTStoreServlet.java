/*
 * Serves the /ws/MTStore endpoint for USER and ADMIN callers. A Java-serialized request body names
 * a service, a method, two mode flags and the arguments. These are dispatched through the storage
 * bean with the caller's session groups, and the result is written back serialized. GET and POST
 * share one path that picks a handler by content type. Failures are logged and answered with
 * status 500 and a body built by serializeThrowable.
 */
package se.pelrabex.mt.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import se.pelrabex.mt.web.beans.store.MTStorageLocal;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.RevisionException;
import se.pelrabex.mt.server.SerializedThrowable;

@RolesAllowed({"USER", "ADMIN"})
@WebServlet(name = "MTStore", urlPatterns = {"/ws/MTStore"})
public class MTStoreServlet extends HttpServlet {

    @EJB
    private WebSocketBean wsBean;

    @EJB
    private MTStorageLocal storageBean;

    /**
     * Handle the servlet's init phase
     *
     * @throws ServletException if a servlet-specific error occurs
     */
    @Override
    public void init() throws ServletException {
        // The system property is process-wide, so only the first initialisation sets it and later
        // ones keep the existing value.
        if (System.getProperty("context.path") == null) {
            System.setProperty("context.path", getServletContext().getContextPath());
        }
    }

    private void processSerializedRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            if (System.getProperty("base.url") == null) {
                // The server's own name and port for the connection, not the client's Host header
                URI uri = new URI(request.getScheme(), null, request.getLocalName(), request.getLocalPort(), null, null, null);
                System.setProperty("base.url", String.format("%s://%s", uri.getScheme(), uri.getAuthority()));
            }
            ObjectInputStream is = new ObjectInputStream(request.getInputStream());
            // Accepts classes from the listed java packages, the two java.sql types and anything
            // under se.pelrabex.mt or below it; the trailing !* rejects every other class, so
            // readObject throws and the request ends in the 500 branch.
            is.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                "java.lang.*;java.util.*;java.time.*;java.math.*;java.awt.*;java.sql.Timestamp;java.sql.Date;"
                + "se.pelrabex.mt.**;!*"));
            // The header must be read in this exact order and with these types: two UTF strings,
            // two booleans, then a short argument count followed by that many objects.
            String serviceName = is.readUTF();
            String methodName = is.readUTF();
            boolean async = is.readBoolean();
            boolean tx = is.readBoolean();
            // readShort is signed, so a negative count makes the array allocation throw, and that
            // lands in the catch below.
            int argCount = is.readShort();
            Object[] args = new Object[argCount];
            for (int i = 0; i < argCount; i++) {
                args[i] = is.readObject();
            }
            Set<String> groups = callerGroups(request);
            Object result = null;
            // async wins over tx; an async call leaves result null, so the reply body is a
            // serialized null.
            if (async) {
                storageBean.callAsync(groups, new ClientCallImpl(wsBean), serviceName, methodName, args);
            } else if (tx) {
                result = storageBean.callTx(groups, new ClientCallImpl(wsBean), serviceName, methodName, args);
            } else {
                result = storageBean.call(groups, new ClientCallImpl(wsBean), serviceName, methodName, args);
            }
            // Serializing into memory first means a failure while writing the result is caught
            // before any byte reaches the response, so the 500 status can still be set.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(baos)) {
                out.writeObject(result);
            }
            response.getOutputStream().write(baos.toByteArray());
        } catch (Throwable t) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, t);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            try (ServletOutputStream out = response.getOutputStream()) {
                out.print(serializeThrowable(t));
            }
        }
    }

    /**
     * The caller's groups, from the comma separated list that BearerAuthenticationStore keeps in
     * the session; empty when there is none.
     */
    private Set<String> callerGroups(HttpServletRequest request) {
        // Passing false means the lookup creates no session. Entries are not trimmed and
        // duplicates collapse; for example, "USER, ADMIN" gives {USER, " ADMIN"}.
        HttpSession httpSession = request.getSession(false);
        Object groupList = httpSession == null ? null : httpSession.getAttribute("user.groups");
        if (!(groupList instanceof String) || ((String) groupList).isEmpty()) {
            return Collections.emptySet();
        }
        return Set.copyOf(Arrays.asList(((String) groupList).split(",")));
    }

    private void processJSONRequest(HttpServletRequest request, HttpServletResponse response) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A null content type becomes the text "null" so the switch does not throw and the request
        // falls to the 400 reply. Matching is exact, so "application/json; charset=UTF-8" also
        // gets 400.
        String contentType = request.getContentType();
        contentType = contentType != null ? contentType : "null";
        switch (contentType) {
            case "application/x-java-serialized-object":
                processSerializedRequest(request, response);
                break;
            case "application/json":
                processJSONRequest(request, response);
                break;
            default:
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    String.format("Unsupported content type: %s", contentType));
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }

    private String serializeThrowable(Throwable t) {
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Serializing {0}", t.getClass().getSimpleName());
        SerializedThrowable st = new SerializedThrowable(t);
        String data;
        try {
            // Only these four exception types are sent as a whole serialized SerializedThrowable
            // in Base64. Every other failure sends only its stack-trace text, UTF-8 encoded in
            // Base64 and tagged base64:, a prefix that cannot occur at the start of the first
            // form.
            t = st.getThrowable();
            if (t instanceof LockException || t instanceof OutOfDateException ||
                t instanceof RevisionException || t instanceof AccessDeniedException) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(st);
                oos.close();
                data = Base64.getEncoder().encodeToString(baos.toByteArray());
            } else {
                data = "base64:" + Base64.getEncoder().encodeToString(st.getStackTrace().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t2) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, t2);
            data = "Failed to serialize exception on server!";
        }
        return data;
    }
}
