/*
 * Gives JSObject its delegate; it returns an applet-based delegate.
 */
package se.pelrabex.mt.web.search.js;

import java.applet.Applet;

public class JSObjectDelegateFactory {

	public static JSObjectDelegate createDelegate(Applet applet) {
		return new JSObjectAppletDelegate(applet);
	}
}
