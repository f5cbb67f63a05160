package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;
import java.util.function.Function;

/**
 * Stands in for the browser's side of the bridge between an applet and its page (the Java plug-in's
 * JSObject), which the JDK no longer has: the window of an applet is the page that hosts it, its
 * applet context, which evaluates JavaScript as a function from the expression to its result. The
 * JDK's own class of this name has no window, so a host loads this one with the applet's archive.
 */
public class JSObject {

    private final Function<String, Object> page;

    private JSObject(Function<String, Object> page) {
        this.page = page;
    }

    @SuppressWarnings("unchecked")
    public static JSObject getWindow(Applet applet) {
        AppletContext context = applet.getAppletContext();
        if (!(context instanceof Function)) {
            throw new IllegalStateException("The page of the applet runs no JavaScript");
        }
        return new JSObject((Function<String, Object>) context);
    }

    public Object eval(String s) {
        return page.apply(s);
    }
}
