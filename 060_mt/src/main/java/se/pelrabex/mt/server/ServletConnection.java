/*
 * Sends remote method calls from the client to a server over HTTP using Java serialization, and
 * maps the server's replies to results or exceptions. Each call opens a fresh POST connection with
 * a bearer token, writes the class simple name, method name, two flags and the arguments, then
 * reads either a serialized result or an error body. The two sync methods call separate REST
 * endpoints and report only whether the status was 200. Request and response streams pass through
 * one static statistics object shared by every instance. A whitelist check can walk arguments and
 * nested collections to reject classes outside a fixed set.
 */
package se.pelrabex.mt.server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServletConnection {
    
	private final static Logger LOG = Logger.getLogger(ServletConnection.class.getName());
    /**
     * Timeouts are in milliseconds: 20 s to connect, 20 min to read, and calls slower than 1 s are
     * logged.
     */
    private final static int CONNECTION_TIMEOUT = 20000;
    private final static int READ_TIMEOUT = 1200000; // 20 min
    private final static int LOG_TIMEOUT = 1000;
	
    private final String serverUrl;
    private final URL servletUrl;
    /**
     * The supplier is queried on every request, so each connection carries whatever token it
     * returns at that moment.
     */
    private Supplier<String> bearerToken;
    
    /**
     * Static and shared, so each constructor call resets the enabled flag from the system
     * property, and the most recent instance's reading applies to all instances.
     */
    private final static ServletConnectionStatistics stat = new ServletConnectionStatistics();
    
    public ServletConnection(String serverUrl, Supplier<String> bearerToken) {
        try {
            this.serverUrl = serverUrl;
            this.servletUrl = new URL(serverUrl + "/MTServer-WEB/ws/MTStore");            
            this.bearerToken = bearerToken;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        stat.setEnabled("true".equals(System.getProperty("mt.capture-connection-statistics")));
    }
    
    /**
     * Create the connection and set default values
     */
    private HttpURLConnection openConnection(URL url) throws IOException
    {
        // No network traffic happens here; the connection is made later, when the output stream or
        // response code is first requested. setDoOutput is needed so a request body can be
        // written.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Authorization", "Bearer " + bearerToken.get());
        conn.setRequestProperty("Content-Type", "application/x-java-serialized-object");        
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        conn.setDoOutput(true);
        return conn;
    }
        
    /**
     * A PUT with no body; getResponseCode sends the request, and any status but 200, including
     * other 2xx codes, yields false.
     */
    public boolean syncUsers() throws IOException {
        //connection to perform sync
        URL syncUrl = new URL(serverUrl + "/MTServer-WEB/ws/api/v1/users/sync");
        HttpURLConnection conn = (HttpURLConnection) syncUrl.openConnection();    
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("Authorization", "Bearer " + bearerToken.get());
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        try {
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            conn.disconnect();
        }
    }
    
    /**
     * Same as syncUsers but with GET on the "me" endpoint, again true only for status 200.
     */
    public boolean syncMe() throws IOException {
        //connection to perform sync
        URL syncUrl = new URL(serverUrl + "/MTServer-WEB/ws/api/v1/users/sync/me");
        HttpURLConnection conn = (HttpURLConnection) syncUrl.openConnection();    
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Authorization", "Bearer " + bearerToken.get());        
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        try {
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            conn.disconnect();
        }
    }
    
    /**
     * The write order (class simple name, method name, async flag, transaction flag, argument
     * count, then each argument) must match the order in which the server reads the call. Only the
     * simple class name is sent.
     */
    public Object call(Class cls, Method method, Object[] args, 
            boolean asyncCall, boolean inTransaction) throws IOException 
    {
        // A null array is rejected, but an empty array is allowed and sends a count of 0.
        if (args == null) {
            throw new IllegalArgumentException("arguments can not be null");
        }
        
        HttpURLConnection connection = null;
        try {
        	// The measured time covers connecting, sending the call and reading the result.
        	long time = System.currentTimeMillis();
            connection = openConnection(servletUrl);
                    
            //send call information             
            try (ObjectOutputStream os = new ObjectOutputStream(stat.intersect(connection.getOutputStream())))
            {                
                // The try-with-resources closes the stream before getResponseCode is called, so
                // the whole body is flushed first.
                os.writeUTF(cls.getSimpleName());
                os.writeUTF(method.getName());
                os.writeBoolean(asyncCall);
                os.writeBoolean(inTransaction);
                //send arguments                
                os.writeShort(args.length);
                for (Object arg : args) {
                    os.writeObject(arg);
                }
            }          

            //read return value            
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                // Statuses other than 200, 500 and 502 become ServiceConnectException with the
                // HTTP status message. Only 500 and 502 have their error body parsed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_INTERNAL_ERROR
                 && connection.getResponseCode() != HttpURLConnection.HTTP_BAD_GATEWAY)
                {
                    throw new ServiceConnectException(connection.getResponseMessage());
                }
                String errorContent = getErrorContent(connection);
                // After HTML unescaping, a "base64:" prefix marks a plain text message, which is
                // Base64-decoded as UTF-8 and thrown as-is.
                String escapedContent = StringEscapeUtils.unescapeHtml4(errorContent);
                
                if (escapedContent.startsWith("base64:")) {
                	byte[] bytes = Base64.getDecoder().decode(escapedContent.substring("base64:".length()).getBytes(StandardCharsets.UTF_8));
                	escapedContent = new String(bytes, "UTF-8");
                    throw new ServletConnectionException(escapedContent);
                }
                
                SerializedThrowable st;
                Throwable cause;
                try {
                    // Otherwise the raw, not unescaped, body must be Base64 of a serialized
                    // SerializedThrowable. Bad Base64 or a stream failure turns into
                    // ServiceConnectException carrying the raw body.
                    byte[] bytes = Base64.getDecoder().decode(errorContent);
                    try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                        st = (SerializedThrowable) ois.readObject();
                    }
                    cause = st.getThrowable();
                } catch (IllegalArgumentException | IOException ex) {
                    throw new ServiceConnectException(errorContent, ex);
                }

                // When no throwable can be rebuilt, the stack trace text is used instead, with
                // literal backslash-n pairs turned into real newlines.
                if (cause == null) {
                    throw new ServletConnectionException(st.getStackTrace().replace("\\n", "\n"));
                } else {
                    throw new ServletConnectionException(cause);
                }
            } else { // read result from stream
                try (ObjectInputStream ois = new ObjectInputStream(stat.intersect(connection.getInputStream())))
                {
                    Object result = ois.readObject();
                    
                    //return result
                    time = System.currentTimeMillis() - time;
                    // For example, a call taking 1500 ms logs "Server call X.y() took 1500 ms".
                    if (time > LOG_TIMEOUT) {
                    	Logger.getLogger(ServletConnection.class.getName()).log(
                    			Level.INFO, String.format("Server call %s.%s() took %s ms", cls.getSimpleName(), method.getName(), time));
                    }
                    return result;
                }
            }
        } catch (ClassNotFoundException ex) {
            // ClassNotFoundException from either readObject is wrapped unchecked; other
            // IOExceptions propagate unchanged.
            throw new RuntimeException(ex);
        } catch (UnknownHostException ex) {
            // Only an unknown host is mapped to ServiceConnectException here.
            throw new ServiceConnectException("Unknown host", ex);
        } finally {
            if (connection != null) {
                try {
                    // Failures while disconnecting are logged and not rethrown, so they cannot
                    // replace the exception or result from the try block.
                    connection.disconnect();
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        
    }
    
    /**
     * Lines are concatenated without separators, using the platform default charset.
     */
    private String getErrorContent(HttpURLConnection connection) {
        try (BufferedReader bufferedReader =
                new BufferedReader(new InputStreamReader(connection.getErrorStream())))
        {
            StringBuilder content = new StringBuilder();
            bufferedReader.lines().forEachOrdered(content::append);
            return content.toString();
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            // This fallback text then fails Base64 decoding in call and surfaces as a
            // ServiceConnectException.
            return "Could not read server error message, see stacktrace";
        }
    }
    
    private static void assertSerializable(Object object) {
    	assertSerializable(object, new HashSet<>());
    }
    
    /**
     * The seen set holds identity hash codes so that objects reached again through cycles are
     * skipped. A class must match the whitelist exactly, so subclasses are rejected. Only
     * Collection elements are walked; map entries are not.
     */
    private static void assertSerializable(Object object, Set<Integer> seen) {
    	if (object == null) { return; }
    	int hash = System.identityHashCode(object);
    	if (seen.contains(hash)) { return; }
    	seen.add(hash);
    	Class cls = object.getClass();
    	if (!WHITE_LIST.contains(cls)) {
    		throw new RuntimeException("Unserializable class: " + cls.getName());
    	}
    	if (object instanceof Collection) {
    		Collection c = (Collection) object;
    		for (Object item : c) {
    			assertSerializable(item, seen);
    		}
    	}
    }
    
    /**
     * Built during class initialization; forName failures there abort loading the class.
     * "java.util.Arrays$ArrayList" is the list type returned by Arrays.asList.
     */
    private static Set<Class> WHITE_LIST = new HashSet<>(
    		Arrays.asList(
    				String.class, 
    				HashMap.class,
    				HashSet.class,
    				ArrayList.class,
    				Long.class,
    				Integer.class,
    				Boolean.class,
    				Float.class,
    				Double.class,
    				Vector.class,
    				Date.class,
    				ValueMap.class,
    				Locale.class,
    				forName("java.util.Arrays$ArrayList"),
    				forName("se.pelrabex.mt.server.QueryService$SortColumn")
    		));
    
    /**
     * Turns the checked ClassNotFoundException into a RuntimeException so it can be used inside
     * the static initializer.
     */
    private static Class forName(String name) {
    	try {
    		return Class.forName(name);
    	} catch (Exception ex) {
    		throw new RuntimeException(ex);
    	}
    }

}
