/*
 * Operations on a browser JavaScript object that JSObject passes on to its delegate.
 */
package se.pelrabex.mt.web.search.js;

public interface JSObjectDelegate {

	public Object call(String methodName, Object[] args);
	public Object eval(String s);
	public Object getMember(String name);
	public Object getSlot(int index);
	public void removeMember(String name);
	public void setMember(String name, Object value);
	public void setSlot(int index, Object value);
}
