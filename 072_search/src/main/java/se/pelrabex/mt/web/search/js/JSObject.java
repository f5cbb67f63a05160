/*
 * Wrapper for the browser's JavaScript window. It passes member, slot, call and eval operations to
 * a JSObjectDelegate from JSObjectDelegateFactory. The callEval methods build a JavaScript call
 * expression as text and evaluate it.
 */
package se.pelrabex.mt.web.search.js;

import java.applet.Applet;

public class JSObject {

	private JSObjectDelegate delegate;

	private JSObject(JSObjectDelegate delegate) {
		this.delegate = delegate;
	}

	public static JSObject getWindow(Applet applet) {
		return new JSObject(JSObjectDelegateFactory.createDelegate(applet));
	}

	public Object call(String methodName, Object[] args) {
		return delegate.call(methodName, args);
	}

	public Object callEval(String methodName) {
		return eval(methodName + "()");
	}

	/**
	 * Example: ("f", {"a\"b", 3, true}) becomes the text f("a\"b", 3, true). Strings are quoted;
	 * numbers and booleans are written with toString.
	 */
	public Object callEval(String methodName, Object[] args) {
		StringBuilder builder = new StringBuilder();
		builder.append(methodName);
		builder.append("(");
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			// Backslashes are escaped first, so the backslashes added by the later replacements
			// are not doubled.
			if (arg instanceof String) {

				// escape so the value stays a single JavaScript string literal
				String escaped = arg.toString().replace("\\", "\\\\").replace("\"", "\\\"")
						.replace("\n", "\\n").replace("\r", "\\r")
						.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
				String str = "\"" + escaped + "\"";
				builder.append(str);
			} else if (arg instanceof Number) {

				builder.append(arg.toString());
			} else if (arg instanceof Boolean) {

				builder.append(arg.toString());
			} else {
				// Any other type, including null, ends the call before anything is evaluated.
				throw new RuntimeException("the argument is of unknown type for method call: " +
					methodName);
			}
			if (i < args.length - 1) {
				builder.append(", ");
			}
		}
		builder.append(")");
		return eval(builder.toString());
	}

	public Object eval(String s) {
		return delegate.eval(s);
	}

	public Object getMember(String name) {
		return delegate.getMember(name);
	}

	public Object getSlot(int index) {
		return delegate.getSlot(index);
	}

	public void removeMember(String name) {
		delegate.removeMember(name);
	}

	public void setMember(String name, Object value) {
		delegate.setMember(name, value);
	}

	public void setSlot(int index, Object value) {
		delegate.setSlot(index, value);
	}
}
