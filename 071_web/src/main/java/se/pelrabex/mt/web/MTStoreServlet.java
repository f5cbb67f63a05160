package se.pelrabex.mt.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;

import se.pelrabex.ejb.store.MTStorageLocal;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.RevisionException;
import se.pelrabex.mt.server.SerializedThrowable;

@RolesAllowed(value = "user")
@WebServlet(name = "MTStore", urlPatterns = {"/ws/MTStore"})
public class MTStoreServlet extends HttpServlet {

    private LocalSession session;

    @EJB
    private MTStorageLocal storageBean;

    /**
     * Handle the servlet's init phase
     *
     * @throws ServletException if a servlet-specific error occurs
     */
    @Override
    public void init() throws ServletException {
        javax.servlet.ServletContext servletContext = getServletContext();

        BayeuxServer cometServer = (BayeuxServer) servletContext.getAttribute(BayeuxServer.ATTRIBUTE);
        // Create a local session on the Bayeux server
        session = cometServer.newLocalSession("ClientCall");
        session.handshake();
        if (System.getProperty("context.path") == null) {
            System.setProperty("context.path", getServletContext().getContextPath());
        }
    }

    private void processSerializedRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            if (System.getProperty("base.url") == null) {
                URI uri = new URI(request.getRequestURL().toString());
                System.setProperty("base.url", String.format("%s://%s", uri.getScheme(), uri.getAuthority()));
            }
            ObjectInputStream is = new ObjectInputStream(request.getInputStream());
            String serviceName = is.readUTF();
            String methodName = is.readUTF();
            boolean async = is.readBoolean();
            boolean tx = is.readBoolean();
            int argCount = is.readShort();
            Object[] args = new Object[argCount];
            for (int i = 0; i < argCount; i++) {
                args[i] = is.readObject();
            }
            BayeuxServer cometServer = (BayeuxServer) getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
            Object result = null;
            if (async) {
                storageBean.callAsync(new ClientCallImpl(cometServer, session), serviceName, methodName, args);
            } else if (tx) {
                result = storageBean.callTx(new ClientCallImpl(cometServer, session), serviceName, methodName, args);
            } else {
                result = storageBean.call(new ClientCallImpl(cometServer, session), serviceName, methodName, args);
            }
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

    private void processJSONRequest(HttpServletRequest request, HttpServletResponse response) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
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
