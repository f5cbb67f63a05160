package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.swing.DefaultListModel;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTStore;

/**
 * Searches an HTML site published from a local repository with the search applet, hosted in a frame
 * as a browser hosts it: the applet's archive (the search part's bundle) and the browser's bridge to
 * the page in a class loader of their own, the site's start page as its document base, and a page
 * script that lists the matches the applet reports. Needs a display.
 */
class SearchAppletIT {

    @TempDir
    Path folder;

    @AfterEach
    void stop() {
        ModellingIT.closeRepository();
        ExtensionFramework.close();
    }

    @Test
    void searchFindsModelByTitle() throws Exception {
        ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        List<MTCompleteModel> models = List.of(ModellingIT.processModel(store, "Order handling"),
                ModellingIT.processModel(store, "Invoicing"));
        Path pages = PublishHtmlIT.publish(models.get(0), folder.resolve("site").toFile());

        // The page's script: MT.search, which the applet calls, lists each match as title and
        // reference, and each error by its key.
        DefaultListModel<String> results = new DefaultListModel<>();
        CountDownLatch finished = new CountDownLatch(1);
        ScriptEngine js = new ScriptEngineManager().getEngineByName("nashorn");
        js.put("results", results);
        js.put("finished", finished);
        js.eval("var show = function (text) { java.awt.EventQueue.invokeLater(function () { results.addElement(text); }); };"
                + "var MT = {search: {start: function () {}, indexLoaded: function () {},"
                + " match: function (type, subType, title, ref, modelRef) { show(title + ' (' + ref + ')'); },"
                + " error: function (key) { show(key); }, finish: function () { finished.countDown(); }}};");
        Object page = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletContext.class, Function.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "apply" -> js.eval((String) args[0]);
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> null;
                });
        URL site = pages.getParent().toUri().toURL();
        AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletStub.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getDocumentBase" -> new URL(site, "index.html");
                    case "getCodeBase" -> site;
                    case "getAppletContext" -> page;
                    case "isActive" -> true;
                    default -> null;
                });

        URLClassLoader archive = new URLClassLoader(new URL[] {
                Path.of("target", "app", "bundles", "072_search.jar").toUri().toURL(),
                Path.of("target", "browser-bridge").toUri().toURL()}, null);
        JApplet applet = (JApplet) archive.loadClass("se.pelrabex.mt.web.search.applet.SearchApplet")
                .getConstructor().newInstance();
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            applet.setStub(stub);
            frame[0] = new JFrame("Search");
            frame[0].add(applet, BorderLayout.NORTH);
            frame[0].add(new JScrollPane(new JList<>(results)), BorderLayout.CENTER);
            frame[0].setSize(500, 200);
            frame[0].setVisible(true);
        });
        applet.init();
        applet.start();
        // As the page's search field does: the title index of the page's language, then the search.
        applet.getClass().getMethod("addSource", String.class).invoke(applet,
                pages.getFileName() + "/search/title_index_" + store.getCurrentLanguage().getUUID() + ".xml");
        applet.getClass().getMethod("search", String.class).invoke(applet, models.get(0).getTitle());
        assertTrue(finished.await(30, TimeUnit.SECONDS), "search finished");
        List<String> shown = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> shown.addAll(Collections.list(results.elements())));
        assertEquals(List.of("Order handling (" + models.get(0).getReferenceID() + ")"), shown);
        SwingUtilities.invokeAndWait(frame[0]::dispose);
    }
}
