/*
 * Connects a JavaScript editor page to the Java side. Scripts call these public methods and pass
 * JSObject callbacks, which receive results through their call method with the callback itself as
 * this. Store and style-sheet work runs on one background thread through runBG, and Swing dialogs
 * run through runSwing. Both complete their futures on the JavaFX thread, where the callbacks call
 * back into the page. The choosers lock the surrounding popup open while they show.
 * getClipboardData fills a script object with clipboard text, HTML and an image URL, and
 * createImageScript with escapeJS turns store images into script object literals.
 */
package se.pelrabex.jseditor.impl;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.input.Clipboard;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.jseditor.WebEditor;
import se.pelrabex.mt.tools.functional.Switch;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.images.UIImageChooser;

public class JavaPelrabexFacade {

    private final Window parentWindow;
    private final MTStore store;
    private final Set<CSSStyleSheets> styleProviders;
    private final Consumer<Boolean> translatedSetter;
    private final Supplier<Boolean> translatedGetter;
    private final Supplier<Boolean> translationEnabledGetter;
    /**
     * A single thread shared by every runBG call here and by the clipboard round trip, so
     * background store work runs one task at a time in submission order.
     */
    private final ExecutorService executor;
    private final Predicate<String> cutCopyPasteHandler;
    private final ClipboardConverter converter;
    private final ContentSelectorFactory selectorFactory;
    private final JFXPanel jfxPanel ;
    /**
     * Its map is static, so every facade shares the same items.
     */
    private final LocalStorageInMemory localstorage;

    public JavaPelrabexFacade(Window parent, MTStore store,
            ContentSelectorFactory selectorFactory,
            Set<CSSStyleSheets> styleProviders,
            Supplier<Boolean> translationEnabledGetter,
            Consumer<Boolean> translatedSetter,
            Supplier<Boolean> translatedGetter,
            Predicate<String> cutCopyPasteHandler,
            JFXPanel jfxPanel) {
        super();
        this.parentWindow = parent;
        this.store = store;
        this.selectorFactory = selectorFactory;
        this.styleProviders = styleProviders;
        // Only the three translation callbacks are checked for null here; the other arguments are
        // stored as given.
        this.translatedGetter = Objects.requireNonNull(translatedGetter);
        this.translatedSetter = Objects.requireNonNull(translatedSetter);
        this.translationEnabledGetter = Objects.requireNonNull(translationEnabledGetter);
        this.executor = Executors.newSingleThreadExecutor();
        this.cutCopyPasteHandler = cutCopyPasteHandler;
        this.converter = new ClipboardConverter(store);
        this.jfxPanel = jfxPanel;
        this.localstorage = new LocalStorageInMemory();
    }

    /**
     * Returns this facade, so that scripts can call getSession() on it.
     *
     * @return this facade
     */
    public JavaPelrabexFacade getSession() {
        return this;
    }

    /**
     * Maps the JVM default locale to an editor language tag: a Swedish default gives "sv_SE", and
     * any other, e.g. de_DE, gives "en_US".
     */
    public String getLanguage() {
        if ("sv".equals(Locale.getDefault().getLanguage())) {
            return "sv_SE";
        }
        else {
            return "en_US";
        }
    }

    public boolean isTranslationEnabled() {
        return translationEnabledGetter.get();
    }

    /**
     * Reads the flag synchronously on the calling thread and hands it straight to valueHandler; no
     * background thread is involved.
     */
    public void isTranslated(JSObject valueHandler, JSObject errorHandler) {
        boolean value = translatedGetter.get();
        valueHandler.call("call", valueHandler, value);
    }

    /**
     * Echoes the requested value to valueHandler, not a value read back through translatedGetter.
     */
    public void setTranslated(boolean translated, JSObject valueHandler, JSObject errorHandler) {
        translatedSetter.accept(translated);
        valueHandler.call("call", valueHandler, translated);
    }

    /**
     * Loads every image of the current repository on the background thread, sorted by name
     * ignoring case. On the JavaFX thread it then builds a script array with one evaluated object
     * literal per image, each carrying its full data as a base64 data URI.
     */
    public void getImages(JSObject valueHandler, JSObject errorHandler) {
        runBG(() -> {
            return store.getCurrentRepository().findImageUUIDs().stream()
                    .map(uuid -> store.getCurrentRepository().findImage(uuid))
                    .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName()))
                    .collect(Collectors.toList());
        }, executor)
                .whenComplete((imgs, err) -> {
                    if (err == null) {
                        // The empty array is made through eval so that it belongs to the page's
                        // script context; an empty repository yields an empty array.
                        final JSObject array = (JSObject) valueHandler.eval("(function() {return [];})();");
                        for (MTImage img : imgs) {
                            array.call("push", valueHandler.eval(createImageScript(img)));
                        }
                        valueHandler.call("call", valueHandler, array);
                    } else {
                        errorHandler.call("call", errorHandler, err);
                    }
                });
    }

    /**
     * Accepts only data URIs with a base64 marker: the text after the first "base64," is decoded,
     * read as an image and saved under a new random UUID. Without the marker the task returns
     * null, which the completion step reports as an IllegalArgumentException.
     */
    public void addNewImage(JSObject valueHandler, JSObject errorHandler, String title, String dataURI) {
        runBG(() -> {
            if (dataURI.contains("base64,")) {
                final String imageData = dataURI.split("base64,")[1];
                // The MIME decoder ignores line breaks and other characters outside the base64
                // alphabet, so wrapped payloads still decode.
                final byte[] bytes = Base64.getMimeDecoder().decode(imageData);
                final BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
                final MTImage im = store.getCurrentRepository().createImage(UUID.randomUUID().toString());
                im.setImageData(img);
                im.setName(title);
                im.save();
                return im;
            }
            return null;
        }, executor)
                .whenComplete((img, err) -> {
                    if (err == null && img != null) {
                        valueHandler.call("call", valueHandler, (JSObject) valueHandler.eval(createImageScript(img)));
                    } else if (err == null) {
                        errorHandler.call("call", errorHandler, new IllegalArgumentException("Only base64-encoded dataURI's supported."));
                    } else {
                        errorHandler.call("call", errorHandler, err);
                    }
                });
    }

    /**
     * Reports the uuid as success even when no image has it, so removing an already removed image
     * is not an error.
     */
    public void removeImage(JSObject valueHandler, JSObject errorHandler, String uuid) {
        runBG(() -> {
            final MTImage image = store.getCurrentRepository().findImage(uuid);
            if (image == null) {
                return uuid;
            } else {
                image.remove();
                return uuid;
            }
        }, executor)
                .whenComplete((val, err) -> {
                    if (err == null) {
                        valueHandler.call("call", valueHandler, val);
                    } else {
                        errorHandler.call("call", errorHandler, err);
                    }
                });
    }

    /**
     * Renames and saves on the background thread, then passes the requested title to success.
     */
    public void changeImageTitle(JSObject success, JSObject error, String uuid, String title) {
        runBG(() -> {
            final MTImage img = store.getCurrentRepository().findImage(uuid);
            img.setName(title);
            img.save();
            return title;
        }, executor)
                .whenComplete((val, err) -> {
                    if (err == null) {
                        success.call("call", success, val);
                    } else {
                        error.call("call", error, err);
                    }
                });
    }

    /**
     * Collects the infos of every provider into one list sorted by title, with the comparator
     * placing null entries after the others. It sends the list as an array of {id, title} objects
     * whose titles pass through WebEditor.sanitize.
     */
    public void getContentStyleSheetInfo(JSObject success, JSObject error) {
        runBG(() -> {
            final List<CSSStyleSheets.StyleSheetInfo> foo = styleProviders.stream()
                    .flatMap(styles -> styles.getStyleSheetInfo().stream())
                    .sorted((a, b) -> {
                        if (a == null) {
                            return 1;
                        }
                        if (b == null) {
                            return -1;
                        }
                        // Title order is case-sensitive, unlike the image sort: "Zeta" comes
                        // before "alpha".
                        return a.getTitle().compareTo(b.getTitle());
                    })
                    .collect(Collectors.toList());
            return foo;
        }, executor)
                .whenComplete((infos, err) -> {
                    if (err == null) {
                        final JSObject infoArray = jsArrayOf(
                                infos,
                                info
                                -> merge(
                                        mapOf("id", info.getID()),
                                        mapOf("title", WebEditor.sanitize(info.getTitle()))
                                ),
                                success
                        );
                        success.call("call", success, infoArray);
                    } else {
                        error.call("call", error, err);
                    }
                });
    }

    /**
     * Shrinks the embedded panel by one pixel of width on the Swing thread; each call takes one
     * more pixel, so the change adds up over repeated calls.
     */
    private void resizeContainerByOne() {
        SwingUtilities.invokeLater(() -> {
            final Rectangle bounds = jfxPanel.getBounds();
            bounds.width--;
            jfxPanel.setBounds(bounds);
        });
    }

    /**
     * Returns the sheet from the first provider whose getStyleSheet has a value for the id; the
     * set's iteration order decides which wins when several have it. No match throws, which runBG
     * logs and passes to error.
     */
    public void getContentStyleSheet(JSObject success, JSObject error, long id) {
        runBG(() -> {
            for (CSSStyleSheets styles : styleProviders) {
                final Optional<String> op = styles.getStyleSheet(id);
                if (op.isPresent()) {
                    return op.get();
                }
            }
            throw new RuntimeException("Could not find the style sheet with id " + id);
        }, executor)
                .whenComplete((val, err) -> {
                    if (err == null) {
                        // Each successful load shrinks the panel by a further pixel; failed
                        // lookups leave it as is.
                        resizeContainerByOne();
                        success.call("call", success, val);
                    } else {
                        error.call("call", error, err);
                    }
                });
    }

    /**
     * The selection is read right after setVisible returns. Links are encoded as "typeID:uuid" for
     * symbols, "MODEL:uuid" for models and "EXTERNAL_DOCUMENT:uuid" for store documents. Other
     * documents use their first URL metadata value, or "javascript:void(0)" when they have none.
     * When nothing is chosen, "url" and "title" are set to null.
     */
    public void pickLink(JSObject success, JSObject error) {
        // The chooser is built and shown on the Swing thread; runSwing carries the selection back,
        // and the result object is built on the JavaFX thread.
        runSwing(() -> {
            HyperLinkChooser hlc = new HyperLinkChooser(
                    parentWindow,
                    true,
                    selectorFactory,
                    HyperLinkChooser.ChoosableType.MODEL,
                    HyperLinkChooser.ChoosableType.SYMBOL,
                    HyperLinkChooser.ChoosableType.DOCUMENT
            );
            hlc.pack();
            hlc.setLocationRelativeTo(parentWindow);
            // Locks the host popup open around setVisible and unlocks it as soon as setVisible
            // returns, before the selection is processed.
            keepHostOpen(true);
            hlc.setVisible(true);
            keepHostOpen(false);
            final Object o = hlc.getSelection();
            final Map.Entry<String, String> urlTitle = Switch.on(o)
                    .caseIsNull((Map.Entry<String, String>) null)
                    .caseIs(MTSymbolHeader.class, s -> new AbstractMap.SimpleEntry<>(s.getTypeID() + ":" + s.getUUID(), s.getTitle()))
                    .caseIs(MTModelHeader.class, m -> new AbstractMap.SimpleEntry<>("MODEL:" + m.getUUID(), m.getTitle()))
                    .caseIs(Document.class, d -> {
                        final Optional<MTDocument> mtDocument = MTDocument.cast(d);
                        if (mtDocument.isPresent()) {
                            return new AbstractMap.SimpleEntry<>("EXTERNAL_DOCUMENT:" + mtDocument.get().getUUID(), d.getTitle());
                        } else {
                            // Only the first metadata type whose data type is a UrlValue subtype
                            // is tried; if the document has no value for it, the fallback is used
                            // rather than trying later types.
                            final String url = d.getSource().getMetaDataTypes().stream()
                                    .filter(type -> MetaData.UrlValue.class.isAssignableFrom(type.getDataType()))
                                    .findFirst()
                                    .flatMap(d::getMetaData)
                                    .map(MetaData.UrlValue.class::cast)
                                    .map(MetaData.UrlValue::getData)
                                    .orElse("javascript:void(0)");
                            return new AbstractMap.SimpleEntry<>(url, d.getTitle());
                        }
                    })
                    .get();
            return urlTitle;
        }).whenCompleteAsync((urlTitle, err) -> {
            if (err == null) {
                final JSObject result = (JSObject) success.eval("(function() { return {}; })();");
                result.setMember("url", urlTitle == null ? null : urlTitle.getKey());
                result.setMember("title", urlTitle == null ? null : urlTitle.getValue());
                success.call("call", success, result);
            } else {
                error.call("call", error, err);
            }
        }, Platform::runLater);
    }

    /**
     * Shows the image chooser at the mouse pointer with its arrow on top. The host popup stays
     * locked until the chooser confirms, cancels or hides, and each of these unlocks it. Only
     * confirm calls success or error; cancel and hide send nothing to the script.
     */
    public void pickImage(JSObject success, JSObject error) {
        SwingUtilities.invokeLater(() -> {
            // The pointer position is read when the Swing task runs, not when the script called.
            final java.awt.Point mouseLocation = java.awt.MouseInfo.getPointerInfo().getLocation();
            UIImageChooser chooser = new UIImageChooser(
                    store.getCurrentRepository(),
                    null,
                    UIImageChooser.ImageTag.values()
            ) {
                @Override
                protected void onConfirm() {
                    keepHostOpen(false);
                    // The URL is read on the Swing thread; an empty choice reaches the script as a
                    // null "image" member.
                    JavaPelrabexFacade.<URL>runSwing(() -> getImageURL().orElse(null))
                            .whenCompleteAsync((image, err) -> {
                                if (err == null) {
                                    final JSObject result = (JSObject) success.eval("(function() { return {}; })();");
                                    result.setMember("image", image);
                                    success.call("call", success, result);
                                } else {
                                    error.call("call", error, err);
                                }
                            }, Platform::runLater);
                }

                @Override
                protected void onCancel() {
                    keepHostOpen(false);
                }

                @Override
                protected void onHide() {
                    keepHostOpen(false);
                }
            };
            chooser.setPreferredArrowDirection(ShapeTools.Direction.TOP);
            keepHostOpen(true);
            chooser.show(mouseLocation.x, mouseLocation.y);
        });
    }

    /**
     * A popup that holds the editor closes when another window gets the focus; while a chooser of
     * the page is open it stays, so the chosen link or image reaches the editor it is for.
     */
    private void keepHostOpen(boolean keep) {
        // Passing true makes the host unhideable and false makes it hideable again; when the
        // panel's window is not a UIPopup, the call does nothing.
        if (SwingUtilities.getWindowAncestor(jfxPanel) instanceof UIPopup host) {
            host.setHideable(!keep);
        }
    }

    /**
     * Passes the command name to the handler and returns its boolean answer to the script
     * unchanged.
     */
    public boolean execCommand(String command) {
        return cutCopyPasteHandler.test(command);
    }

    /**
     * Holds the image URLs and text values that getClipboardData hands to the script, so they stay
     * referenced from the facade for its lifetime.
     */
    private final List<Object> keepRefs = new ArrayList<>();
    /**
     * A sentinel for a skipped format, distinct from a null content value, so only formats that
     * were set on the object are recorded in keepRefs.
     */
    private final Object noContent = new Object();

    /**
     * Fills toMutate with members keyed by MIME type: "application/mt-image-url" when the
     * clipboard holds an image, then "text/html" converted by the converter and "text/plain" as
     * is; other formats are ignored. The call blocks until the image step finishes, so it must not
     * run on the Swing thread, where the join would wait for a task queued behind it.
     */
    public void getClipboardData(JSObject toMutate) {
        Clipboard clip = Clipboard.getSystemClipboard();
        if (clip.hasImage()) {
            // Read the image from the AWT clipboard on the Swing thread,
            // after a round trip through the executor.
            final CompletableFuture<String> future = new CompletableFuture<>();
            // Completes only after every task queued on the single-thread executor before it has
            // run, so the image is read after pending background work.
            executor.execute(() -> future.complete(null));
            String url = future.thenApplyAsync(nil -> {
                Transferable transferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
                if (transferable != null && transferable.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.imageFlavor)) {
                    try {
                        final Image im = (Image) transferable.getTransferData(java.awt.datatransfer.DataFlavor.imageFlavor);
                        final String bufferedImageURL = converter.createBufferedImageAndGetURL(im, executor);
                        keepRefs.add(bufferedImageURL);
                        return bufferedImageURL;
                    } catch (UnsupportedFlavorException | IOException ex) {
                        // A read failure is logged and leaves the image member null rather than
                        // failing the whole call.
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
                        return null;
                    }
                } else {
                    return null;
                }
            }, SwingUtilities::invokeLater)
                    .join();

            // Set even when the read failed, then with a null value.
            toMutate.setMember("application/mt-image-url", url);
        }
        clip.getContentTypes().forEach((format) -> {
            format.getIdentifiers().forEach((mime) -> {
                final Object content;
                if ("text/html".equals(mime)) {
                    content = converter.convertHTML((String) clip.getContent(format), executor);
                    toMutate.setMember(mime, content);
                } else if ("text/plain".equals(mime)) {
                    content = clip.getContent(format);
                    toMutate.setMember(mime, content);
                } else {
                    content = noContent;
                }
                if (content != noContent) {
                    keepRefs.add(content);
                }
            });
        });
    }

    public LocalStorageInMemory getLocalStorage() {
        return localstorage;
    }

    /**
     * Runs c on the Swing thread and completes the future on the JavaFX thread with its value, or
     * with the throwable it threw after logging it. The throwable is passed as is, not wrapped, so
     * callbacks on this future receive the original exception.
     */
    public static <T> CompletableFuture<T> runSwing(Callable<T> c) {
        final CompletableFuture<T> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                final T t = c.call();
                Platform.runLater(() -> result.complete(t));
            } catch (Throwable ex) {
                Logger.getLogger(JavaPelrabexFacade.class.getName()).log(Level.SEVERE, "", ex);
                Platform.runLater(() -> result.completeExceptionally(ex));
            }
        });
        return result;
    }

    /**
     * Works like runSwing but runs c on exec; with the facade's single-thread executor, tasks run
     * one at a time in call order.
     */
    public static <T> CompletableFuture<T> runBG(Callable<T> c, Executor exec) {
        final CompletableFuture<T> result = new CompletableFuture<>();
        exec.execute(() -> {
            try {
                final T t = c.call();
                Platform.runLater(() -> result.complete(t));
            } catch (Throwable ex) {
                Logger.getLogger(JavaPelrabexFacade.class.getName()).log(Level.SEVERE, "", ex);
                Platform.runLater(() -> result.completeExceptionally(ex));
            }
        });
        return result;
    }

    /**
     * Encodes the stored bytes whole under a PNG data URI header; the base64 alphabet is ASCII, so
     * the default charset turns it into a string unchanged.
     */
    public static String base64Image(MTImage image) {
        final byte[] encoded = java.util.Base64.getEncoder().encode(image.getImageDataAsBytes());
        final String b64string = new String(encoded);
        return "data:image/png;base64," + b64string;
    }

    /**
     * Builds a mutable map with a single entry, so merge can combine several of them into one
     * object description.
     */
    private Map<String, Object> mapOf(String t, Object u) {
        final Map<String, Object> map = new HashMap<>();
        map.put(t, u);
        return map;
    }

    /**
     * Copies the maps in argument order, so on a duplicate key the later map wins:
     * merge({id:1},{id:2}) gives {id:2}.
     */
    private Map<String, Object> merge(Map<String, Object>... vals) {
        final Map<String, Object> result = new HashMap<>();
        for (Map<String, Object> map : vals) {
            result.putAll(map);
        }
        return result;
    }

    /**
     * Turns each list element into a map and then into a new script object via eval, pushing them
     * onto one script array in list order; an empty list gives an empty array. The identity array
     * is created once and mutated by each push. The combiner is used only by parallel streams, and
     * this stream is sequential.
     */
    private <T> JSObject jsArrayOf(List<T> list, Function<T, Map<String, Object>> javaToJsMapper,
                                   JSObject evalContext) {
        return list.stream()
                .map(javaToJsMapper)
                .map(hashMap -> {
                    final JSObject jsObject = (JSObject) evalContext.eval("(function() { return {}; })();");
                    hashMap.forEach((key, val) -> {
                        jsObject.setMember(key, val);
                    });
                    return jsObject;
                })
                .reduce((JSObject) evalContext.eval("(function(){return [];})();"), (arr, jsObject) -> {
                    arr.call("push", jsObject);
                    return arr;
                },
                        (a, b) -> b);
    }

    /**
     * Builds an expression that evaluates to {title, uuid, dataSrc}. The name and uuid are escaped
     * for the single quotes around them, while the data URI needs no escaping because it holds
     * only base64 characters and its fixed prefix.
     */
    private String createImageScript(MTImage img) {
        return "(function() {"
                + "return {title : '" + escapeJS(img.getName())
                + "',uuid : '" + escapeJS(img.getUUID())
                + "',dataSrc : '" + base64Image(img)
                + "'};})();";
    }

    // Escapes a value for use inside a single-quoted JS string literal.
    private static String escapeJS(Object value) {
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again: It's becomes It\'s. A null value becomes the text "null".
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

}
