/*
 * Emulates the browser FileReader for JavaScript in a JavaFX web page. Scripts register "load"
 * callbacks, then call readAsDataURL with a File. A background thread reads the file and
 * Base64-encodes it, then on the FX thread sets result to a data URL and calls each callback.
 */
package se.pelrabex.jseditor.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import netscape.javascript.JSObject;

/**
 * This emulates the JavaScript FileReader. This is a 
 * pretty static implementation for reading clipboard data and translating it to an image URI.
 */
public class JSFileReader {
    private final List<JSObject> listeners = new ArrayList<>();
    public String result = "";
    public void addEventListener(String evtType, JSObject callback, boolean bubbles) {
        // The callback is checked in JavaScript to be a function; if it is not a function, or the
        // event type is not "load", it is only logged.
        if (callback.eval("typeof this === 'function'") == Boolean.TRUE && evtType.equals("load")) {
            listeners.add(callback);
        }
        else {
            Logger.getLogger(getClass().getName()).log(Level.WARNING , "Adding a non-function as a listener");
        }
    }
    
    public void removeEventListener(String evtType, JSObject callback) {
        if (evtType.equals("load")) {
            listeners.remove(callback);
        }
    }
    
    public void readAsDataURL(Object source) {
        if (source instanceof File) {
            new Thread(() -> {
                File f = (File)source;
                try {
                    String mimetype = Files.probeContentType(f.toPath());
                    // When the content type cannot be probed, nothing is read, no listener fires
                    // and result keeps its old value.
                    if (mimetype != null) {
                        byte[] bytes = Files.readAllBytes(f.toPath());
                        // The basic encoder produces the output as a single line without breaks.
                        byte[] encoded = Base64.getEncoder().encode(bytes);
                        String b64string = new String(encoded);
                        // Setting result and calling the JSObject callbacks is deferred to the FX
                        // application thread.
                        Platform.runLater(() -> {
                            result = "data:" + mimetype + ";base64," + b64string;
                            // Call the listeners on a copy of the list
                            List<JSObject> copy = new ArrayList<>(listeners);
                            copy.forEach(jsobj -> {
                                // Invokes the function's own call method with the function itself
                                // as the this argument.
                                jsobj.call("call",jsobj);
                            });
                        });
                    }
                } catch (IOException ex) {
                    Logger.getLogger(JSFileReader.class.getName()).log(Level.SEVERE, null, ex);
                    // On a read failure result becomes empty and no listener is called.
                    Platform.runLater(() -> result = "");
                }
            }).start();
        }
        else {            
            // Any source that is not a File, including null, is only printed and no listener
            // fires.
            System.out.println("Not an image file " + source + " : " + ((source == null) ? "unknown class" : source.getClass()));
        }
        
    }
}
