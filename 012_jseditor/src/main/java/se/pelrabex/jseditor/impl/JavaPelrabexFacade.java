/*
 * Exposes editor operations to JavaScript running in a JavaFX web view: translation state, the
 * image store, content style sheets, link and image pickers, clipboard reading and an in-memory
 * local storage. Most calls take a success and an error JavaScript function and return nothing.
 * The work runs either on one background thread through runBG or on the Swing event thread through
 * runSwing, and both helpers complete their futures on the JavaFX application thread, which is
 * where the callbacks into JavaScript are made. Results reach script code as JavaScript objects
 * and arrays, created by evaluating small literal scripts in a callback's context and then filled
 * by setting members or pushing items. The store's current repository is fetched on every use
 * rather than cached.
 */
package se.pelrabex.jseditor.impl;

import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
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
import javafx.scene.input.DataFormat;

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
import se.pelrabex.jseditor.impl.HyperLinkChooser.LinkData;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.images.UIImageChooser;

/**
 * Java side of the bridge that is called from JavaScript in the editor.
 */
public class JavaPelrabexFacade {
    /**
     * Owner window for the link chooser dialog, which is also positioned relative to it.
     */
    private final Window parentWindow;
    private final MTStore store;
    private final Set<CSSStyleSheets> styleProviders;
    private final Consumer<Boolean> translatedSetter;
    private final Supplier<Boolean> translatedGetter;
    private final Supplier<Boolean> translationEnabledGetter;
    /**
     * Single-thread executor, so background tasks run one at a time in submission order and store
     * writes from addNewImage, removeImage and changeImageTitle never overlap. It is also handed
     * to the clipboard converter.
     */
    private final ExecutorService executor;
    /**
     * Decides cut, copy and paste commands; execCommand passes its verdict back to JavaScript.
     */
    private final Predicate<String> cutCopyPasteHandler;
    private final ClipboardConverter converter;

    private final ContentSelectorFactory selectorFactory;

    /**
     * Swing panel hosting the web view; resizeContainerByOne changes its bounds.
     */
    private final JFXPanel jfxPanel;

    /**
     * One instance per facade, handed to script code through getLocalStorage.
     */
    private final LocalStorageInMemory localstorage;

    /**
     * Only the three translation callbacks are checked for null, so a missing one fails here at
     * construction while other arguments are stored unchecked. Each facade creates its own
     * single-thread executor.
     */
    public JavaPelrabexFacade(Window parent,
                                MTStore store,
                                ContentSelectorFactory selectorFactory,
                                Set<CSSStyleSheets> styleProviders,
                                Supplier<Boolean> translationEnabledGetter,
                                Consumer<Boolean> translatedSetter,
                                Supplier<Boolean> translatedGetter,
                                Predicate<String> cutCopyPasteHandler,
                                JFXPanel jfxPanel) {
        this.parentWindow = parent;
        this.store = store;
        this.selectorFactory = selectorFactory;
        this.styleProviders = styleProviders;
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
     * Returns the facade itself, so script code asking for a session gets this same bridge object.
     */
    public JavaPelrabexFacade getSession() {
        return this;
    }

    /**
     * Only a Swedish default locale maps to "sv_SE"; any other language yields "en_US", for
     * example a default locale of de_DE.
     */
    public String getLanguage() {
        if ("sv".equals(Locale.getDefault().getLanguage())) {
            return "sv_SE";
        }

        return "en_US";
    }

    /**
     * Answered synchronously, unlike isTranslated, which reports through a callback.
     */
    public boolean isTranslationEnabled() {
        return this.translationEnabledGetter.get();
    }

    /**
     * Reads the flag on the calling thread and invokes the handler as
     * valueHandler.call(valueHandler, value), so inside the JavaScript function this is the
     * function itself.
     */
    public void isTranslated(JSObject valueHandler,
                             JSObject errorHandler) {
        boolean value = this.translatedGetter.get();
        valueHandler.call("call", valueHandler, value);
    }

    /**
     * Applies the flag through the setter, then echoes the same value back to the value handler.
     */
    public void setTranslated(boolean translated,
                              JSObject valueHandler,
                              JSObject errorHandler) {
        this.translatedSetter.accept(translated);
        valueHandler.call("call", valueHandler, translated);
    }

    /**
     * Loads every image of the current repository on the background executor and sorts by name
     * ignoring case, so "apple" precedes "Banana". Then, on the JavaFX thread, it builds a
     * JavaScript array of objects from createImageScript and passes it to the value handler. An
     * exception thrown during lookup or sorting goes to the error handler instead.
     */
    public void getImages(JSObject valueHandler,
                          JSObject errorHandler) {
        JavaPelrabexFacade.runBG(() -> store.getCurrentRepository().findImageUUIDs()
                                              .stream()
                                              .map(uuid -> this.store.getCurrentRepository().findImage(uuid))
                                              .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName())) //sort alphabetically, case-insensitive
                                              .collect(Collectors.toList()), executor)
                                  .whenComplete((imgs, err) -> {
                                      if (err == null) {
                                          // Evaluating a literal in the handler's context yields a
                                          // real JavaScript array that push can be called on.
                                          JSObject array = (JSObject) valueHandler.eval("(function() {return [];})();");

                                          for (MTImage img : imgs) {
                                              // Each image becomes its own evaluated object
                                              // literal, and that literal embeds the image as a
                                              // base64 data URI.
                                              array.call("push", valueHandler.eval(this.createImageScript(img)));
                                          }

                                          valueHandler.call("call", valueHandler, array);

                                      } else {
                                          errorHandler.call("call", errorHandler, err);
                                      }
                                  });
    }

    /**
     * Accepts only data URIs containing "base64,"; the text after the marker is decoded, read with
     * ImageIO and saved as a new image with a random UUID and the given title. For example,
     * "data:image/png;base64,..." is accepted, while "data:image/svg+xml,<svg>" returns null and
     * the error handler receives an IllegalArgumentException.
     */
    public void addNewImage(JSObject valueHandler,
                            JSObject errorHandler,
                            String title,
                            String dataURI) {
        runBG(() -> {
            if (dataURI.contains("base64,")) {
                String imageData = dataURI.split("base64,")[1];
                // The MIME decoder ignores characters outside the base64 alphabet, such as line
                // breaks inside the payload.
                byte[] bytes = Base64.getMimeDecoder().decode(imageData);
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
                MTImage im = this.store.getCurrentRepository().createImage(UUID.randomUUID().toString());
                im.setImageData(img);
                im.setName(title);
                im.save();
                return im;
            } else {
                return null;
            }
        }, executor)
              .whenComplete((img, err) -> {
                  // Three outcomes: a saved image goes back as a JavaScript object; a null result
                  // means the URI was not base64; otherwise the thrown error is passed on.
                  if (err == null && img != null) {
                      valueHandler.call("call", valueHandler, (JSObject) valueHandler.eval(this.createImageScript(img)));
                  } else if (err == null) {
                      errorHandler.call("call", errorHandler, new IllegalArgumentException("Only base64-encoded dataURI's supported."));
                  } else {
                      errorHandler.call("call", errorHandler, err);
                  }
              });
    }

    /**
     * Reports the uuid to the value handler whether or not an image with it existed, so removing
     * an unknown uuid does not count as an error.
     */
    public void removeImage(JSObject valueHandler,
                            JSObject errorHandler,
                            String uuid) {
        runBG(() -> {
            MTImage image = store.getCurrentRepository().findImage(uuid);

            if (image == null) {
                return uuid;
            }

            image.remove();

            return uuid;
        }, this.executor)
              .whenComplete((val, err) -> {
                  if (err == null) {
                      valueHandler.call("call", valueHandler, val);
                  } else {
                      errorHandler.call("call", errorHandler, err);
                  }
              });
    }

    /**
     * Renames and saves the image on the background executor, then hands the new title to success.
     */
    public void changeImageTitle(JSObject success, JSObject error, String uuid, String title) {
        runBG(() -> {
            final MTImage img = store.getCurrentRepository().findImage(uuid);
            img.setName(title);
            img.save();

            return title;
        }, this.executor)
              .whenComplete((val, err) -> {
                  if (err == null) {
                      success.call("call", success, val);
                  } else {
                      error.call("call", error, err);
                  }
              });
    }

    /**
     * Gathers style sheet descriptions from every provider, sorts them by title with null entries
     * moved to the end, and hands script code an array of objects with id and sanitized title.
     */
    public void getContentStyleSheetInfo(JSObject success,
                                         JSObject error) {
        runBG(() -> {

            List<CSSStyleSheets.StyleSheetInfo> foo = this.styleProviders.stream()
                                                          .flatMap(styles -> styles.getStyleSheetInfo().stream())
                                                          .sorted((a, b) -> { //null's go last, null safe
                                                              if (a == null) {
                                                                  return 1;
                                                              }

                                                              if (b == null) {
                                                                  return -1;
                                                              }

                                                              // String.compareTo is case-sensitive and orders
                                                              // uppercase before lowercase, so "Zeta" sorts before
                                                              // "alpha".
                                                              return a.getTitle().compareTo(b.getTitle());
                                                          })
                                                          .collect(Collectors.toList());
            return foo;
        }, executor)
              .whenComplete((infos, err) -> {
                  if (err == null) {
                      // Each info becomes one map merged from an id entry and a title entry; the
                      // title passes through sanitize before reaching script code.
                      JSObject infoArray = jsArrayOf(infos, (info) -> merge(mapOf("id", info.getID()), mapOf("title", WebEditor.sanitize(info.getTitle()))), success);
                      success.call("call", success, infoArray);
                  } else {
                      error.call("call", error, err);
                  }
              });
    }

    /**
     * Shrinks the JFX panel by one pixel so that it is always reported as
     * having changed its size.
     */
    private void resizeContainerByOne() {
        // Runs on the Swing thread because the panel is a Swing component; the width drops by one
        // on each call.
        SwingUtilities.invokeLater(() -> {
            Rectangle bounds = jfxPanel.getBounds();
            --bounds.width;
            jfxPanel.setBounds(bounds);
        });
    }

    /**
     * Asks providers in the set's iteration order and returns the first sheet found for id. If
     * none has it, the thrown RuntimeException reaches the error handler. On success the panel is
     * resized before the CSS is handed to JavaScript.
     */
    public void getContentStyleSheet(JSObject success,
                                     JSObject error,
                                     long id) {
        runBG(() -> {
            for (CSSStyleSheets provider : this.styleProviders) {
                Optional<String> op = provider.getStyleSheet(id);

                if (op.isPresent()) {
                    return op.get();
                }
            }

            throw new RuntimeException("Could not find the style sheet with id " + id);
        }, executor)
              .whenComplete((val, err) -> {
                  if (err == null) {
                      resizeContainerByOne();
                      success.call("call", success, val);
                  } else {
                      error.call("call", error, err);
                  }
              });
    }

    /**
     * Offers models, symbols and documents with no prefilled data; the URL choice is not offered
     * here.
     */
    public void pickLink(JSObject success,
                         JSObject error) {
        this.pickLinkInternal(success,
                              error,
                              null,
                              false,
                              HyperLinkChooser.ChoosableType.MODEL,
                              HyperLinkChooser.ChoosableType.SYMBOL,
                              HyperLinkChooser.ChoosableType.DOCUMENT);
    }

    /**
     * Prefills the chooser with the existing link fields and also offers the URL choice, whose tab
     * can be focused first.
     */
    public void pickLinkWithOptions(JSObject success,
                                    JSObject error,
                                    String href,
                                    String text,
                                    String title,
                                    String target,
                                    boolean focusUrlTab,
                                    boolean textEditable) {
        LinkData linkData = new LinkData(href, text, title, target, textEditable);
        this.pickLinkInternal(success,
                              error,
                              linkData,
                              focusUrlTab,
                              HyperLinkChooser.ChoosableType.MODEL,
                              HyperLinkChooser.ChoosableType.SYMBOL,
                              HyperLinkChooser.ChoosableType.DOCUMENT,
                              HyperLinkChooser.ChoosableType.URL);
    }

    /**
     * Shows the chooser on the Swing thread and reads its selection after setVisible returns. A
     * symbol becomes "typeID:uuid", a model "MODEL:uuid", a store document
     * "EXTERNAL_DOCUMENT:uuid", and any other document its first URL meta data or
     * "javascript:void(0)". A null selection passes null to success.
     */
    private void pickLinkInternal(JSObject success,
                                  JSObject error,
                                  LinkData linkData,
                                  boolean focusUrlTab,
                                  HyperLinkChooser.ChoosableType... types) {
        runSwing(() -> {
            HyperLinkChooser hlc = new HyperLinkChooser(this.parentWindow,
                                                        true,
                                                        this.selectorFactory,
                                                        linkData,
                                                        focusUrlTab,
                                                        types);
            hlc.pack();
            hlc.setLocationRelativeTo(this.parentWindow);
            hlc.setVisible(true);
            Object o = hlc.getSelection();

            if (o == null) {
                return null;
            }

            if (o instanceof LinkData) {
                return PickedLink.url((LinkData) o);
            } else if (o instanceof MTSymbolHeader) {
                MTSymbolHeader symbol = (MTSymbolHeader) o;
                return PickedLink.internal(symbol.getTypeID() + ":" + symbol.getUUID(), symbol.getTitle());
            } else if (o instanceof MTModelHeader) {
                MTModelHeader model = (MTModelHeader) o;
                return PickedLink.internal("MODEL:" + model.getUUID(), model.getTitle());
            } else if (o instanceof Document) {
                Document document = (Document) o;

                Optional<MTDocument> mtDocument = MTDocument.cast(document);
                if (mtDocument.isPresent()) {
                    return PickedLink.internal("EXTERNAL_DOCUMENT:" + mtDocument.get()
                                                                                .getUUID(), document.getTitle());
                }

                // use the document's first URL meta data, if any
                String url = (String) document.getSource()
                                              .getMetaDataTypes()
                                              .stream()
                                              .filter(type -> MetaData.UrlValue.class.isAssignableFrom(type.getDataType()))
                                              .findFirst()
                                              .flatMap(document::getMetaData)
                                              .map(MetaData.UrlValue.class::cast)
                                              .map(MetaData.UrlValue::getData)
                                              .orElse("javascript:void(0)");
                return PickedLink.internal(url, document.getTitle());
            } else {
                // Any other selection type fails the future, which delivers the exception to the
                // error handler.
                throw new IllegalArgumentException("Unsupported link selection: " + o.getClass());
            }
        }).whenCompleteAsync((urlTitle, err) -> {
            if (err == null) {
                if (urlTitle == null) {
                    success.call("call", success, null);
                } else {
                    JSObject result = (JSObject) success.eval("(function() { return {}; })();");
                    result.setMember("url", urlTitle.getUrl());
                    result.setMember("title", urlTitle.getTitle());

                    // For URL links the result is marked with type "url", the link's other fields
                    // are added and title is set again from the link data; internal links carry
                    // only url and title.
                    if (urlTitle.getLinkData() != null) {
                        // copy the link data's properties into the result
                        LinkData link = urlTitle.getLinkData();
                        result.setMember("type", "url");
                        result.setMember("text", link.getText());
                        result.setMember("title", link.getTitle());
                        result.setMember("target", link.getTarget());
                        result.setMember("textEditable", link.isTextEditable());
                    }

                    success.call("call", success, result);
                }
            } else {
                error.call("call", error, err);
            }
        },
                                                                Platform::runLater);
    }

    /**
     * Convenience class to hold url, title and optional link data in one object.
     */
    private static class PickedLink {
        private final String url;
        private final String title;
        private final LinkData linkData;

        private PickedLink(String url, String title, LinkData linkData) {
            super();
            this.url = url;
            this.title = title;
            this.linkData = linkData;
        }

        /**
         * Internal links carry no link data, which is how pickLinkInternal tells them apart from
         * URL links.
         */
        static PickedLink internal(String url, String title) {
            return new PickedLink(url, title, null);
        }

        /**
         * Takes href and title from the link data and keeps it so its remaining fields can be
         * copied into the result.
         */
        static PickedLink url(LinkData linkData) {
            return new PickedLink(linkData.getHref(), linkData.getTitle(), linkData);
        }

        String getUrl() {
            return url;
        }

        String getTitle() {
            return title;
        }

        LinkData getLinkData() {
            return linkData;
        }
    }

    /**
     * Opens the image chooser as a popup at the current mouse position with its arrow pointing up.
     * Confirming passes the chosen image URL, or null, to success as the "image" member.
     * Cancelling or hiding calls neither callback.
     */
    public void pickImage(JSObject success,
                          JSObject error) {
        SwingUtilities.invokeLater(() -> {
            Point mouseLocation = MouseInfo.getPointerInfo()
                                           .getLocation();
            final UIImageChooser chooser = new UIImageChooser(this.store.getCurrentRepository(),
                                                              null,
                                                              UIImageChooser.ImageTag.values()) {

                @Override
                protected void onConfirm() {
                    // getImageURL is read on the Swing thread via runSwing, and the callback then
                    // runs on the JavaFX thread.
                    JavaPelrabexFacade.runSwing(() -> (URL) getImageURL().orElse(null)).whenCompleteAsync((image, err) -> {
                        if (err == null) {
                            JSObject result = (JSObject) success.eval("(function() { return {}; })();");
                            result.setMember("image", image);
                            success.call("call", success, result);
                        } else {
                            error.call("call", error, err);
                        }
                    },
                                                                                 Platform::runLater);
                }

                @Override
                protected void onCancel() {
                }

                @Override
                protected void onHide() {
                }
            };
            chooser.setPreferredArrowDirection(ShapeTools.Direction.TOP);
            chooser.show(mouseLocation.x, mouseLocation.y);
        });
    }

    public boolean execCommand(String command) {
        return this.cutCopyPasteHandler.test(command);
    }

    /**
     * Collects each clipboard value handed to JavaScript, keeping a Java reference to it.
     */
    private final List<Object> keepRefs = new ArrayList<>();

    /**
     * Sentinel that tells unhandled MIME types apart from a null content value, so only values
     * actually set on the JavaScript object are added to keepRefs.
     */
    private final Object noContent = new Object();

    /**
     * Fills the given JavaScript object with clipboard contents keyed by MIME type: an image URL
     * under "application/mt-image-url" when the clipboard holds an image, plus converted HTML and
     * plain text. Other formats are skipped.
     */
    public void getClipboardData(JSObject toMutate) {
        Clipboard clip = Clipboard.getSystemClipboard();

        if (clip.hasImage()) {
            // The future completes on the executor first, so the image read waits for background
            // tasks queued earlier. The read itself then runs on the Swing thread, and join blocks
            // the caller until the URL or null is ready.
            CompletableFuture<String> future = new CompletableFuture<>();
            this.executor.execute(() -> future.complete(null));

            // the image is read through the AWT clipboard on the Swing thread
            String url = future.thenApplyAsync((nil) -> {
                Transferable transferable = Toolkit.getDefaultToolkit()
                                                   .getSystemClipboard()
                                                   .getContents(null);

                // If the AWT clipboard offers no image flavor, or reading fails and is logged,
                // null is stored under the image key.
                if (transferable != null && transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {

                    try {
                        Image im = (Image) transferable.getTransferData(DataFlavor.imageFlavor);
                        String bufferedImageURL = this.converter.createBufferedImageAndGetURL(im, this.executor);
                        this.keepRefs.add(bufferedImageURL);
                        return bufferedImageURL;
                    } catch (UnsupportedFlavorException | IOException ex) {
                        Logger.getLogger(this.getClass()
                                             .getName()).log(Level.SEVERE, "", ex);
                    }
                }

                return null;
            },
                                          SwingUtilities::invokeLater)
                               .join();

            toMutate.setMember("application/mt-image-url", url);
        }

        for (DataFormat dataFormat : clip.getContentTypes()) {
            for (String mime : dataFormat.getIdentifiers()) {
                Object content;

                // HTML passes through the converter before reaching JavaScript, while plain text
                // is set unchanged.
                if ("text/html".equals(mime)) {
                    content = this.converter.convertHTML((String) clip.getContent(dataFormat), this.executor);
                    toMutate.setMember(mime, content);
                } else if ("text/plain".equals(mime)) {
                    content = clip.getContent(dataFormat);
                    toMutate.setMember(mime, content);
                } else {
                    content = noContent;
                }

                if (content != noContent) {
                    this.keepRefs.add(content);
                }
            }
        }
    }

    public LocalStorageInMemory getLocalStorage() {
        return this.localstorage;
    }

    /**
     * Runs c on the Swing event thread and completes the returned future on the JavaFX thread with
     * its value or exception; exceptions are also logged as SEVERE. Completion is always scheduled
     * later, so stages added right after the call run on the JavaFX thread.
     */
    public static <T> CompletableFuture<T> runSwing(Callable<T> c) {
        CompletableFuture<T> result = new CompletableFuture<>();

        SwingUtilities.invokeLater(() -> {
            try {
                T t = c.call();
                Platform.runLater(() -> result.complete(t));
            } catch (Throwable ex) {
                Logger.getLogger(JavaPelrabexFacade.class.getName()).log(Level.SEVERE, "", ex);
                Platform.runLater(() -> result.completeExceptionally(ex));
            }
        });

        return result;
    }

    /**
     * Same as runSwing, but c runs on the given executor instead of the Swing thread; the future
     * still completes on the JavaFX thread.
     */
    public static <T> CompletableFuture<T> runBG(Callable<T> c,
                                                 Executor exec) {
        CompletableFuture<T> result = new CompletableFuture<>();

        exec.execute(() -> {
            try {
                T t = c.call();
                Platform.runLater(() -> result.complete(t));
            } catch (Throwable ex) {
                Logger.getLogger(JavaPelrabexFacade.class.getName()).log(Level.SEVERE, "", ex);
                Platform.runLater(() -> result.completeExceptionally(ex));
            }
        });

        return result;
    }

    /**
     * Encodes the image bytes and adds the "data:image/png;base64," prefix. Base64 output is
     * ASCII, so building the String with the default charset gives the same text on any platform.
     */
    public static String base64Image(MTImage image) {
        byte[] encoded = Base64.getEncoder()
                               .encode(image.getImageDataAsBytes());
        String b64string = new String(encoded);
        return "data:image/png;base64," + b64string;
    }

    /**
     * Builds a mutable single-entry map used as a building block for merge.
     */
    private Map<String, Object> mapOf(String t,
                                      Object u) {
        Map<String, Object> map = new HashMap<>();
        map.put(t, u);
        return map;
    }

    /**
     * putAll overwrites, so on a duplicate key the value from the later map wins.
     */
    private Map<String, Object> merge(Map<String, Object>... vals) {

        Map<String, Object> result = new HashMap<>();

        for (Map<String, Object> map : vals) {
            result.putAll(map);
        }

        return result;
    }

    /**
     * Maps each element to a key/value map, copies every entry onto a fresh JavaScript object, and
     * pushes the objects in list order into one array created in evalContext. For example, two
     * style sheet infos give an array of two objects, each with id and title. The combiner only
     * matters for parallel streams, and list.stream() is sequential.
     */
    private <T> JSObject jsArrayOf(List<T> list,
                                   Function<T, Map<String, Object>> javaToJsMapper,
                                   JSObject evalContext) {
        return list.stream()
                   .map(javaToJsMapper)
                   .map(hashMap -> {
                       JSObject jsObject = (JSObject) evalContext.eval("(function() { return {}; })();");
                       hashMap.forEach((key, val) -> jsObject.setMember(key, val));
                       return jsObject;
                   }).reduce((JSObject) evalContext.eval("(function(){return [];})();"), (arr, jsObject) -> {
                       arr.call("push", jsObject);
                       return arr;
                   }, (a, b) -> b);
    }

    /**
     * Builds a self-invoking script returning an object with title, uuid and dataSrc. Name and
     * UUID are escaped for single quotes, while the data URI is inserted as is, since the prefix
     * and base64 text contain no quotes.
     */
    private String createImageScript(MTImage img) {
        return "(function() {"
               + "return {title : '" + escapeJsString(img.getName()) + "',"
               + "uuid : '" + escapeJsString(img.getUUID()) + "',"
               + "dataSrc : '" + base64Image(img) + "'"
               + "};"
               + "})();";
    }

    // escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // A null name comes back as null, and concatenation in createImageScript then writes the
        // text 'null' into the literal.
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled again; for example O'Brien becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
}
