/*
 * Derives display and identity data for matrix entities of four kinds: symbol headers, model
 * headers, documents and users. Icons, type strings and IDs are chosen by an instanceof chain
 * tried in that order, and any other object gets an IllegalArgumentException. Titles are found by
 * reflection instead: any object with a public getTitle(MTLanguageHeader) or getFullName() method
 * gets a title, optionally preceded by the result of a public getPrefix().
 */
package se.pelrabex.mt.matrix.model;

import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

class EntityAccess {

	public static String getTitle(Object obj, MTLanguageHeader lang) {
		// Uses getTitle(lang) when present, else getFullName(); a non-null prefix is joined with
		// one space, so prefix "2.1" and title "Scope" give "2.1 Scope". With neither method the
		// result is the empty string.
		return presentElse(
				applyGetTitle(obj, lang),
				applyGetFullName(obj)).map(
					titlePart -> applyGetPrefix(obj).map(
						prefixPart -> prefixPart + " ").orElse("")
						+ titlePart).
					orElse("");
	}

	public static Icon getIcon(Object obj, DrawableIconFactory icons) {
		// Symbols and models both get a 16 by 16 drawable icon, built from the symbol's variant or
		// the model's type.
		if (obj instanceof MTSymbolHeader) {
			final var symbol = (MTSymbolHeader)obj;
			final SymbolVariant variant = symbol.getVariant();
			return icons.createDrawableIcon(variant, new Dimension(16, 16));
		}
		else if (obj instanceof MTModelHeader) {
			return icons.createDrawableIcon(((MTModelHeader)obj).getType(),
					new Dimension(16, 16));
		}
		else if (obj instanceof Document) {
			var doc = ((Document)obj);
			return new HiDpiIcon(doc.getIcon());
		}
		else if (obj instanceof MTUser) {
			return new HiDpiIcon(URLS.createURL("icon:t16/user.png"));
		}
		else {
			throw new IllegalArgumentException("Not an iconable object");
		}
	}

	public static String getTypeString(Object obj) {
		if (obj instanceof MTSymbolHeader) {
			final var symbol = (MTSymbolHeader)obj;
			final SymbolVariant variant = symbol.getVariant();
			return variant.getID();
		}
		else if (obj instanceof MTModelHeader) {
			return ((MTModelHeader)obj).getTypeID();
		}
		else if (obj instanceof Document) {
			return "DOCUMENT";
		}
		else if (obj instanceof MTUser) {
			return "USER";
		}
		else {
			throw new IllegalArgumentException("Not a typable object");
		}
	}

	public static String getID(Object obj) {
		// The kind prefix keeps IDs of different entity kinds apart, so a symbol and a document
		// sharing a raw ID still differ.
		if (obj instanceof MTSymbolHeader) {
			return "symbol:" + ((MTSymbolHeader) obj).getUUID();
		} else if (obj instanceof MTModelHeader) {
			return "model:" + ((MTModelHeader) obj).getReferenceID();
		} else if (obj instanceof Document) {
			return "document:" + ((Document) obj).getID();
		} else if (obj instanceof MTUser) {
			return "user:" + ((MTUserHeader) obj).getUserId();
		} else {
			throw new IllegalArgumentException("Not an identifiable object");
		}
	}

	private static Optional<String> applyGetTitle(
		Object entity,
		MTLanguageHeader lang
	) {
		try {
			// getMethod finds only public methods, inherited ones included; a missing method
			// yields an empty result rather than an error. A null return makes Optional.of throw
			// NullPointerException.
			final Method m = entity.getClass()
				.getMethod("getTitle", MTLanguageHeader.class);
			String title = (String)m.invoke(entity, lang);
			return Optional.of(title);
		}
		catch (NoSuchMethodException ex) {
			return Optional.empty();
		}
		catch (IllegalAccessException | InvocationTargetException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static Optional<String> applyGetFullName(Object entity) {
		try {
			final Method m = entity.getClass()
				.getMethod("getFullName");
			String title = (String)m.invoke(entity);
			return Optional.of(title);
		}
		catch (NoSuchMethodException ex) {
			return Optional.empty();
		}
		catch (IllegalAccessException | InvocationTargetException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static Optional<String> applyGetPrefix(Object entity) {
		try {
			final Method m = entity.getClass()
				.getMethod("getPrefix");
			String prefix = (String)m.invoke(entity);
			// Unlike title and full name, a null prefix is treated like an absent one, so no
			// leading space is added.
			return Optional.ofNullable(prefix);
		}
		catch (NoSuchMethodException ex) {
			return Optional.empty();
		}
		catch (IllegalAccessException | InvocationTargetException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static <T> Optional<T> presentElse(
		Optional<T> val,
		Optional<T> other
	) {
		// Both arguments are already computed by the caller, so getFullName runs and can throw
		// even when a title exists.
		if (val.isPresent()) {
			return val;
		}
		return other;
	}

}
