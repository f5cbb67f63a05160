/*
 * Exposes a REST attribute definition through the store's attribute interfaces, reading each value
 * from a separate entity that holds it. One object plays both the attribute and its own type, so
 * `getType` returns itself and the type UUID equals the attribute UUID. Text reads pick a locale
 * from `WrapServices`: the no-argument forms use the current locale, and the forms taking a
 * language header convert it with `getLocale`. The remaining write, lifecycle and model-connection
 * methods only print their own method name and return `false`, `0` or `null` where a result is
 * needed.
 */
package se.pelrabex.mt.content.wrap;

import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.content.RestAttribute;
import se.pelrabex.extensions.content.RestAttributeEnabled;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.tools.URLS;

/**
 * Implements both `MTAttribute` and `MTAttributeType`, so callers that ask for the type receive
 * this same instance. Any type-side getter therefore reads from the same `RestAttribute` as the
 * value side.
 */
public class WrappedAttribute implements MTAttribute, MTAttributeType {
	
	/**
	 * Source of locales. Every localized getter goes through it, so the current locale is read at
	 * call time, not fixed at construction.
	 */
	private final WrapServices services;
	/**
	 * Definition of the attribute: its id, UUID, input and data types, icon, and localized title
	 * and refinement.
	 */
	private final RestAttribute attribute;
	/**
	 * Owner of the attribute's values; `attribute` is passed to it as the key when looking a value
	 * up.
	 */
	private final RestAttributeEnabled entity;
	
	/**
	 * Stores the three references without checks. Most getters dereference them directly, so a
	 * null argument surfaces later as a `NullPointerException` in the getter that first uses it.
	 */
	public WrappedAttribute(WrapServices services, RestAttribute attribute, RestAttributeEnabled entity) {
		this.services = services;
		this.attribute = attribute;
		this.entity = entity;
	}

	@Override
	public MTAttributeTypeHeader getType() {
		// Returns itself because this class also implements the type interface. Type metadata such
		// as title, input type and data type is therefore answered by the getters below.
		return this;
	}

	@Override
	public long getID() {
		return attribute.getId();
	}

	@Override
	public String getUUID() {
		return attribute.getUUID();
	}

	@Override
	public String getData() {
		// The entity returns an `Optional`, and an absent value becomes `null` instead of an empty
		// string. For example, an attribute with no value in the current locale yields `null`.
		return entity.getAttributeValue(attribute, services.getCurrentLocale()).orElse(null);
	}

	@Override
	public String getData(MTLanguageHeader language) {
		// Same lookup as `getData()`, but uses the locale mapped from the given language instead
		// of the current one.
		return entity.getAttributeValue(attribute, services.getLocale(language)).orElse(null);
	}

	@Override
	public String getAttributeTypeUUID() {
		// The attribute and its type are one object here, so the type UUID is the attribute's own
		// UUID.
		return getUUID();
	}

	@Override
	public String getInputType() {
		return attribute.getInputType();
	}

	@Override
	public String getDataType() {
		return attribute.getDataType();
	}

	@Override
	public String getRefinement() {
		// Refinement text is localized on the attribute definition itself, not on the entity.
		return attribute.getRefinement(services.getCurrentLocale()); 
	}

	@Override
	public String getRefinement(MTLanguageHeader language) {
		return attribute.getRefinement(services.getLocale(language));
	}

	@Override
	public URL getIconURL() {
		// Builds the URL from the icon string each time it is called; the result is whatever
		// `URLS.createURL` returns for that string.
		return URLS.createURL(attribute.getIcon());
	}

	@Override
	public URL getIconURL(int size) {
		// The requested size is ignored, so every size returns the same URL as `getIconURL()`.
		return getIconURL();
	}

	@Override
	public String getTitle() {
		return attribute.getTitle(services.getCurrentLocale());
	}

	@Override
	public String getTitle(MTLanguageHeader lang) {
		return attribute.getTitle(services.getLocale(lang));
	}

	@Override
	public void setData(String data) {
		// The anonymous `Object` subclass is declared inside this method, so
		// `getEnclosingMethod()` yields this method and its name is printed. The same line is
		// reused in every method below. Apart from printing, nothing is changed on the attribute
		// or the entity.
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setData(MTLanguageHeader language, String data) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setTranslated(MTLanguage lang, boolean translated) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void clear() {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public boolean isTranslated() {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		// `false` is returned without consulting the entity or the attribute.
		return false;
	}

	@Override
	public boolean isTranslated(MTLanguage lang) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return false;
	}

	@Override
	public boolean isEmpty() {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return false;
	}

	@Override
	public void setLastModified(Date lastModified) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setTitle(String title) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setTitle(MTLanguageHeader language, String title) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setRefinement(String refinement) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setRefinement(MTLanguageHeader language, String refinement) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setSummary(String summary) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setSummary(MTLanguageHeader language, String summary) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setInputType(String inputType) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setDataType(String dataType) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setIconURL(URL iconURL) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setVisibility(ModelType modelType, Type connectionType, boolean visible) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public boolean isVisible(ModelType modelType, Type connectionType) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return false;
	}

	@Override
	public boolean isConnectedToModels() {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return false;
	}

	@Override
	public int getConnectedToModelPosition() {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		// `0` is returned as the position regardless of any connection.
		return 0;
	}

	@Override
	public Map<SymbolType, Integer> getConnectedSymbolTypes() {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		// Callers receive `null`, not an empty map, so they must check before iterating.
		return null;
	}

	@Override
	public void connectToSymbolType(SymbolType type) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void connectToSymbolType(SymbolType type, int pos) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void connectToModels() {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void connectToModels(int pos) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void removeFromSymbolType(SymbolType type) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void removeFromModels() {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void save() throws MTAccessException {
		// Only prints the method name; it neither throws `MTAccessException` nor contacts a store.
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void remove() throws MTAccessException {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void clearData() throws MTAccessException {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void removeRefinementValues(Set<String> removedKeys) throws MTAccessException {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public Date getLastModified() {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

	@Override
	public String getSummary() {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

	@Override
	public String getSummary(MTLanguageHeader language) {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

	@Override
	public MTHistory getHistory() {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

	@Override
	public WrappedAttribute expand() throws MTAccessException {
		System.out.println("WrappedObject: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		// Returns `null`, not this instance, so a caller must not chain on the result.
		return null;
	}

}
