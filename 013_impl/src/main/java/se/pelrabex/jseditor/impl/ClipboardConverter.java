package se.pelrabex.jseditor.impl;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTStore;

/**
 * Turns HTML pasted from a word processor into HTML whose images point at mt:image/<uuid> URLs,
 * saving each image in the store.
 */
public class ClipboardConverter {
    private final MTStore store;
    
    public ClipboardConverter(MTStore store) {
        this.store = store;
    }
    
    /**
     * With a null store nothing is saved and every converted image src becomes the placeholder
     * <<UUID>>.
     */
    public static void main(String[] args) throws Exception {
        ClipboardConverter converter = new ClipboardConverter(null);
        String html = Files.readAllLines(Paths.get("d:/documents/tmp/test.html"))
            .stream()
            .collect(Collectors.joining("\n"));
        
        ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
        try {
            String result = converter.convertHTML(html, exec);
            System.out.println(result);
        } finally {
            exec.shutdown();
        }
    }
    
    /** 
     * Creates a BufferedImage from the given Image and puts it into the store, and
     * returns an UUID based URL starting with mt:image/. 
     * Since we're on the EDT here, the image creation is perform on the given executor
     * @param image
     * @param exec
     * @return 
     */
    public String createBufferedImageAndGetURL(Image image, Executor exec) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Must be called on EDT");
        }
        
        if (image instanceof BufferedImage) {
            return createImageAndGetURLSwing((BufferedImage)image, exec);
            
        } else {
           // Width and height are read with no observer, so the image must already be fully
           // loaded.
           BufferedImage bi = new BufferedImage(image.getWidth(null),image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
           Graphics2D g2 = bi.createGraphics();
           g2.drawImage(image, 0, 0, null);
           g2.dispose();
           return createImageAndGetURLSwing(bi, exec);
        }        
    }
        
    private String createImageAndGetURLSwing(BufferedImage img, Executor exec) {
        String result = null;
        CompletableFuture<MTImage> compResult = new CompletableFuture<MTImage>();
        if (store != null) {
            try {
                // createImage refuses to run on the EDT or FX thread, so it runs on exec while
                // join blocks the calling EDT thread. If exec runs the task on one of those
                // threads, im is null and join throws, giving a null result.
                exec.execute(() -> {
                    try {
                        MTImage im = createImage(img);
                        compResult.complete(im);
                    } catch (RuntimeException ex) {
                        compResult.completeExceptionally(ex);
                    }
                });
                result = compResult.thenApplyAsync((im) -> {
                    return keepReference(String.format("mt:image/%s", im.getUUID()));
                }).join();

            } catch (Exception ex) {
                Logger.getLogger(ClipboardConverter.class.getName()).log(Level.SEVERE, "Failed to read image in clipboard"  , ex);
                result = null;
            }
        } else {
            // Without a store no image is created; the fixed placeholder is returned.
            result = "<<UUID>>";
        }
        
        return result;
    }

    /**
     * Word HTML markers: a Times New Roman font tag, Mso classes, mso- style properties in either
     * quote style, or the WordDocument element.
     */
    private final Pattern WORD_PATTERN1 = Pattern.compile(
        "<font face=\"Times New Roman\"|"
        +"class=\"?Mso|"
        + "style=\"[^\"]*\\bmso-|"
        + "style='[^'']*\\bmso-|"
        + "w:WordDocument",
        Pattern.CASE_INSENSITIVE);

    // Word on the web
    private final Pattern WORD_PATTERN2 =
            Pattern.compile("class=\"OutlineElement",
                    Pattern.CASE_INSENSITIVE);
    
    private final Pattern WORD_PATTERN3 =
            Pattern.compile("id=\"?docs\\-internal\\-guid\\-",
                    Pattern.CASE_INSENSITIVE);
        
    /** 
     * Checks whether the HTML looks like it was copied from MS Word or a similar word processor,
     * in which case its embedded images are converted.
     * @param html
     * @return
     */
    private boolean isWord(String html) {
        // One match anywhere in the text is enough to treat the HTML as Word output.
        return WORD_PATTERN1.matcher(html).find() || WORD_PATTERN2.matcher(html).find() || WORD_PATTERN3.matcher(html).find();
    }
    
    public String convertHTML(String html, Executor exec) {
    
        // Other HTML is returned as is, with no image conversion.
        if (!isWord(html)) {
            return html;
        }
        
        Document doc = Jsoup.parseBodyFragment(html);
        // Find all IMG tags in the document and replace the src with mt: URLs
        for (Element tag : doc.select("img")) {
            // Images are converted one at a time. A null result means a non-file URL, so the img
            // is dropped. A read error or malformed URL makes join throw out of convertHTML.
            String newSrc = convertImageSrc(tag.attr("src"), exec).join();
            if (newSrc != null) {
                tag.attr("src", newSrc);
            } else {
                tag.remove();
            }
        }
        
        // Find elements that has names like word:imagedata and replace the entire
        // tag with IMG and replace the src
        
        for (Element tag :  doc.select("*|imagedata")) {
            // Find the ancestor-tag with the namespace (e.g. we find a v:shape element and 
            // replace this with an img tag)
            Element ancestorWithNamespace = tag;
            // Climbs while the parent's name has a namespace prefix, so the outermost prefixed
            // element, such as v:shape, is replaced.
            while (ancestorWithNamespace.parent() != null && ancestorWithNamespace.parent().nodeName().contains(":")) {
                ancestorWithNamespace = ancestorWithNamespace.parent();
            }
            
            String newSrc = convertImageSrc(tag.attr("src"), exec).join();
            // Unlike img tags, an unconverted element stays in place.
            if (newSrc != null) {
                Element replacement = new Element("img");
                replacement.attr("src", newSrc);
                ancestorWithNamespace.replaceWith(replacement);
            }
        }
        
        return keepReference(doc.body().html());
    }

    /**
     * Completes with an mt:image URL for file URLs, null for other protocols, or exceptionally for
     * a malformed URL or read error. Every completion happens on exec.
     */
    private CompletableFuture<String> convertImageSrc(String urlStr, Executor exec) {
        CompletableFuture<String> result = new CompletableFuture<String>();
        if (store != null) {
            try {
                URL url = new URL(urlStr);
                if (url.getProtocol().equals("file")) {
                    exec.execute(() -> {
                        try {
                            MTImage im = createImage(ImageIO.read(url));
                            result.complete(String.format("mt:image/%s", im.getUUID()));
                        } catch (IOException | RuntimeException ex) {
                            Logger.getLogger(ClipboardConverter.class.getName()).log(Level.SEVERE, "Failed to read image in clipboard"  , ex);
                            // We've got an IO error, this is a fail. Cannot convert this image
                            result.completeExceptionally(ex);
                        }
                    });
                }
                else {
                    // Return empty. Will skip all things not file (e.g. remote)
                    exec.execute(() -> result.complete(null));
                }
            } catch (MalformedURLException ex) {
                exec.execute(() -> result.completeExceptionally(ex));
            }
        }
        else {
            exec.execute(() -> result.complete("<<UUID>>"));
        }
        
        return result;
    }
    
    // Keeps the last 50 returned strings referenced so they are not garbage collected
    private final List<String> keepReferenceAlive = new ArrayList<>();
    /**
     * Keeps the last 50 results; adding the 51st evicts the oldest. It is locked because results
     * come from both pool and caller threads.
     */
    private String keepReference(String reference) {
        synchronized(keepReferenceAlive) {
            keepReferenceAlive.add(reference);
            if (keepReferenceAlive.size() > 50) {
                keepReferenceAlive.remove(0);
            }
        }
        return reference;
    }
    
    // Don't call on EDT or FX
    private MTImage createImage(BufferedImage img) {
        // Returns null here instead of touching the store.
        if (SwingUtilities.isEventDispatchThread() || Platform.isFxApplicationThread()) {
            Logger.getLogger(getClass().getName())
                    .log(Level.SEVERE, "Trying to create or find MTImages on UI thread.");
            return null;
        }

        MTImage im = store.getCurrentRepository().createImage(UUID.randomUUID().toString());
        im.setImageData(img);        
        Random random = new Random();
        // Give it a random name
        im.setName(String.format("Description %016x", random.nextLong()));
        im.save();

        return im;
    }
}
