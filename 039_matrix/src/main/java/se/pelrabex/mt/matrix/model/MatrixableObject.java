/*
 * Wraps one axis item (a symbol header, model header, document or user) and answers the matrix's
 * questions about it: title, icon, type, ids and prefix. Each answer is found by branching on the
 * wrapped object's runtime type through Switch. Instances come only from the matrixify factories.
 * The iterator adapters convert whole result streams while passing size, position and disposal
 * through to their source. The prefixed plain title also sets the natural order used by compareTo.
 */
package se.pelrabex.mt.matrix.model;

import java.awt.Dimension;
import java.util.Iterator;
import java.util.Optional;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.functional.Switch;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A wrapper for anything that can be in a matrix axis. Can be:
 * <ul>
 * <li>An Object, safe null,
 * <li>MTSymbolHeader, MTModelHeader, Document and MTUser
 * </ul>
 */
public class MatrixableObject implements Comparable<MatrixableObject> {

    /**
     * One icon instance is shared by all user items.
     */
    private static final Icon USER_ICON = new HiDpiIcon(URLS.createURL("icon:t16/user.png"));

    private final Object o;

    private MatrixableObject(Object o) {
        this.o = o;
    }

    /**
     * Accepts only the four listed types. Null meets the caseIsNull branch with its
     * NullPointerException supplier, and any other type is reported through the declared
     * Switch.NoMatchException.
     */
    public static MatrixableObject matrixify(Object o) throws Switch.NoMatchException {
        return Switch.on(o)
                .caseIsNull(() -> new NullPointerException(), MatrixableObject.class)
                .caseIs(MTSymbolHeader.class, s -> new MatrixableObject(s))
                .caseIs(MTModelHeader.class, m -> new MatrixableObject(m))
                .caseIs(Document.class, d -> new MatrixableObject(d))
                .caseIs(MTUser.class, u -> new MatrixableObject(u))
                .get();
    }

    public static Iterator<MatrixableObject> matrixify(Iterator<?> it) {
        return new Iterator<MatrixableObject>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public MatrixableObject next() {
                try {

                    // Iterator.next cannot declare checked exceptions, so an unsupported element
                    // is rethrown as IllegalArgumentException with the original as its cause.
                    return matrixify(it.next());

                } catch (Switch.NoMatchException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        };
    }

    /**
     * Converts elements one at a time as they are read. Size, position and dispose go straight to
     * the wrapped MTIterator, so disposing the adapter releases the source.
     */
    public static MTIterator<MatrixableObject> matrixify(MTIterator<?> it) {
        return new MTIterator<MatrixableObject>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public MatrixableObject next() {
                try {

                    return matrixify(it.next());

                } catch (Switch.NoMatchException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }

            @Override
            public int getSize() {
                return it.getSize();
            }

            @Override
            public int getPosition() {
                return it.getPosition();
            }

            @Override
            public void dispose() {
                it.dispose();
            }

            @Override
            public Iterator<MatrixableObject> iterator() {
                // Returns the adapter itself, so a for-each over it uses up the one shared cursor
                // and cannot be repeated.
                return this;
            }
        };
    }

    public Object getObject() {
        return o;
    }

    /**
     * Only model headers may head a group on an axis.
     */
    public boolean canBeGroupHead() {
        return o instanceof MTModelHeader;
    }

    public Object getUniQueID() {
        return Switch.on(o)
                .caseIsNull(() -> new NullPointerException("Null is not matrixable"), Object.class)
                .caseIs(MTNamedObject.class, named -> named.getUUID())
                .caseIs(MTUser.class, user -> user.getUserId())
                .caseIs(Document.class, doc -> doc.getGlobalID())
                .getOrThrow(() -> new IllegalArgumentException(o.getClass() + " is not matrixable"));
    }

    /**
     * Adds the prefix only when the filter asks for it for this object. Documents use their
     * language-specific title when they are MTDocuments and their plain title otherwise. Users
     * always show their full name with no prefix.
     */
    public String getTitle(MTLanguageHeader lang, MatrixFilter filter) {
        return Switch.on(o)
                .caseIsNull(() -> new NullPointerException("Null is not matrixable"), String.class)
                .caseIs(MTNamedObject.class, named -> (filter.isShowPrefix(o) ? getPrefix(o) : "") + named.getTitle(lang))
                .caseIs(MTUser.class, user -> user.getFullName())
                .caseIs(Document.class,
                        doc -> (filter.isShowPrefix(o) ? getPrefix(o) : "")
                        + MTDocument.cast(doc).map(mtDoc -> mtDoc.getTitle(lang)).orElse((doc.getTitle())))
                .getOrThrow(() -> new IllegalArgumentException(o.getClass() + " is not matrixable"));
    }

    /**
     * getPrefix returns "" when there is no prefix. So a model header titled "Pump" with prefix
     * "A1" gives "A1 Pump", and one without a prefix gives "Pump".
     */
    public String getTitle() {
        // use prefix but not language
        return getPrefix(o) + Switch.on(o)
                .caseIsNull(() -> new NullPointerException("Null is not matrixable"), String.class)
                .caseIs(MTNamedObject.class, named -> named.getTitle())
                .caseIs(MTUser.class, user -> user.getFullName())
                .caseIs(Document.class, doc -> doc.getTitle())
                .getOrThrow(() -> new IllegalArgumentException(o.getClass() + " is not matrixable"));
    }

    public Icon getIcon(DrawableIconFactory icons) {
        return Switch.on(o)
                .caseIsNull(() -> new NullPointerException("Null is not matrixable"), Icon.class)
                .caseIs(MTSymbolHeader.class, s -> icons.createDrawableIcon(s.getVariant(), new Dimension(16, 16)))
                .caseIs(MTModelHeader.class, m -> icons.createDrawableIcon(m.getType(), new Dimension(16, 16)))
                .caseIs(Document.class, d -> new HiDpiIcon(d.getIcon()))
                .caseIs(MTUser.class, u -> USER_ICON)
                .getOrThrow(() -> new IllegalArgumentException(o.getClass() + " is not matrixable"));
    }

    /**
     * Documents and users get fixed type names, while symbols and models report their variant id
     * or type id.
     */
    public String getTypeString() {
        return Switch.on(o)
                .caseIsNull(() -> new NullPointerException("Null is not matrixable"), String.class)
                .caseIs(MTSymbolHeader.class, s -> s.getVariant().getID())
                .caseIs(MTModelHeader.class, m -> m.getTypeID())
                .caseIs(Document.class, d -> "DOCUMENT")
                .caseIs(MTUser.class, u -> "USER")
                .getOrThrow(() -> new IllegalArgumentException(o.getClass() + " is not matrixable"));
    }

    /**
     * Symbol and document ids carry "symbol:" and "document:" tags. Model headers use their
     * reference id and users their user id as they are.
     */
    public String getClassifierID() {
        return Switch.on(o)
                .caseIsNull(() -> new NullPointerException("Null is not matrixable"), String.class)
                .caseIs(MTSymbolHeader.class, s -> "symbol:" + s.getUUID())
                .caseIs(MTModelHeader.class, m -> m.getReferenceID())
                .caseIs(Document.class, d -> "document:" + d.getGlobalID().encode())
                .caseIs(MTUser.class, u -> u.getUserId())
                .getOrThrow(() -> new IllegalArgumentException(o.getClass() + "is not matrixable"));
    }

    /**
     * Users have no numeric id, so one is made by widening the hash code of their user id string
     * to long.
     */
    public Object getID() {
        return Switch.on(o)
                .caseIsNull(() -> new NullPointerException("Null is not matrixable"), Object.class)
                .caseIs(MTSymbolHeader.class, s -> s.getID())
                .caseIs(MTModelHeader.class, m -> m.getID())
                .caseIs(Document.class, d -> d.getGlobalID())
                .caseIs(MTUser.class, u -> (long) u.getUserId().hashCode())
                .getOrThrow(() -> new IllegalArgumentException(o.getClass() + "is not matrixable"));
    }

    /**
     * Orders by the prefixed, language-independent title from getTitle(); a null argument sorts
     * before this object.
     */
    @Override
    public int compareTo(MatrixableObject o) {
        if (o != null) {
            return getTitle().compareTo(o.getTitle());
        } else {
            return 1;
        }
    }

    /**
     * Returns the prefix plus one trailing space, ready to put in front of a title. Null,
     * unsupported types, missing prefixes and documents that are not MTDocuments all give "".
     */
    public static String getPrefix(Object entity) {
        @SuppressWarnings({"UseOfObsoleteCollectionType", "unchecked", "rawtype"})
        Optional<String> op = Switch.on(entity)
                .caseIsNull(Optional.<String>empty())
                .caseIs(MTSymbolHeader.class, s -> Optional.ofNullable(s.getPrefix()))
                .caseIs(MTModelHeader.class, m -> Optional.ofNullable(m.getPrefix()))
                .caseIs(Document.class, d -> MTDocument.cast(d).map(MTDocumentHeader::getPrefix))
                .getDefault(() -> Optional.empty());
        if (op.isPresent()) {
            return op.get() + " ";
        }

        return "";
    }

    /**
     * @param entity the object to get the title of
     *
     * @return a title, without prefixes, empty if none is set
     */
    public static String getTitle(Object entity) {
        Optional<String> op = Switch.on(entity)
                .caseIsNull(Optional.<String>empty())
                .caseIs(MTSymbolHeader.class, s -> Optional.ofNullable(s.getTitle()))
                .caseIs(MTModelHeader.class, m -> Optional.ofNullable(m.getTitle()))
                .caseIs(Document.class, d -> MTDocument.cast(d).map(MTNamedObject::getTitle))
                .getDefault(Optional::empty);
        return op.map(s -> s).orElse("");
    }
}
