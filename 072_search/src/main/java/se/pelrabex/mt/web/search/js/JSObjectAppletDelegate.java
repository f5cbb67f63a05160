/*
 * Implements the delegate through reflection on the netscape.javascript.JSObject class, which is
 * looked up by name at run time. The constructor gets the window object for the applet from that
 * class's static getWindow. Each operation then calls the method of the same name on that object.
 * Reflection failures become Errors.
 */
package se.pelrabex.mt.web.search.js;

import java.applet.Applet;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JSObjectAppletDelegate implements JSObjectDelegate {


	/**
	 * This is loaded on the first construction and then shared by all instances.
	 */
	private static Class cls;
	private Object delegate;

	public JSObjectAppletDelegate(Applet applet) {
		if (cls == null) {
			try {
				cls = Class.forName("netscape.javascript.JSObject");

			} catch (ClassNotFoundException ex) {
				throw new Error("Class netscape.javascript.JSObject not found");
			}
		}
		Method method = getMethod(cls, "getWindow");
		try {
			// getWindow is static, so the receiver passed to invoke is ignored. The applet is its
			// only argument.
			delegate = method.invoke(cls, applet);
		} catch (IllegalAccessException ex) {
			throw new Error("IllegalAccssException when calling JSObject.getWindow()", ex);
		} catch (InvocationTargetException ex) {
			throw new Error("InvocationTargetException when calling JSObject.getWindow()", ex);
		}
	}

	@Override
	public Object call(String methodName, Object[] args) {
		return invoke("call", new Object[] { methodName, args });
	}

	@Override
	public Object eval(String s) {
		return invoke("eval", new Object[] { s });
	}

	@Override
	public Object getMember(String name) {
		return invoke("getMember", new Object[] { name });
	}

	@Override
	public Object getSlot(int index) {
		// The index is boxed because reflective invoke takes Object arguments.
		return invoke("getSlot", new Object[] { new Integer(index) });
	}

	@Override
	public void removeMember(String name) {
		invoke("removeMember", new Object[] { name });

	}

	@Override
	public void setMember(String name, Object value) {
		invoke("setMember", new Object[] { name, value });
	}

	@Override
	public void setSlot(int index, Object value) {
		invoke("setSlot", new Object[] { new Integer(index), value });
	}

	/**
	 * The args array becomes the parameter list of the reflective call. The argument text is built
	 * first, but it is used only in the Error messages.
	 */
	private Object invoke(String methodName, Object[] args) {
		// only needed if there is an exception instead of the usual return statement:
		StringBuilder arguments = new StringBuilder();
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				arguments.append(args[i].toString());
				if (i < args.length - 1) {
					arguments.append(", ");
				}
			}
		}
		try {
			return getMethod(cls, methodName).invoke(delegate, args);
		} catch (IllegalAccessException ex) {
			throw new Error(
					"IllegalAccssException when calling JSObject." + methodName + "() with arguments " +
					arguments, ex);
		} catch (InvocationTargetException ex) {
			throw new Error(
					"InvocationTargetException when calling JSObject." + methodName +
					"() with arguments " + arguments);
		}
	}

	/**
	 * Returns the first public method with that name, in the order getMethods gives. Parameter
	 * types are not checked, so with overloads the choice depends on that order.
	 */
	private Method getMethod(Class cls, String methodName) {
		Method[] methods = cls.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			if (method.getName().equals(methodName)) {
				return method;
			}
		}
		throw new Error("Unknown method: JSObject." + methodName + "()");
	}


}
