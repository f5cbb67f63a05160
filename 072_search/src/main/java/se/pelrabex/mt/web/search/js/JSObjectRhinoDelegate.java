/*
 * A JSObjectDelegate whose every operation throws UnsupportedOperationException.
 * JSObjectDelegateFactory does not create it.
 */
package se.pelrabex.mt.web.search.js;

public class JSObjectRhinoDelegate implements JSObjectDelegate {

	public Object call(String methodName, Object[] args) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public Object eval(String s) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public Object getMember(String name) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public Object getSlot(int index) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void removeMember(String name) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void setMember(String name, Object value) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void setSlot(int index, Object value) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
