/*
 * Publishes matrices registered by other code as JavaScript sources and as PDF web resources, one
 * PDF for each matrix and language. Matrices come in through addUnfilteredMatrixToPublish or
 * addFilteredMatrixToPublish. getScriptSources embeds titles and table JSON for every registered
 * matrix. getResources exports PDFs with a plain filter, plus one per included model UUID for
 * filtered matrices. Both getters share the matrix sets and isOtherDone: whichever of the two runs
 * second clears the sets, so each publish pass must call both exactly once. Filters built from the
 * caller's ContentFilter decide which ids appear in the tables.
 */
package se.pelrabex.mt.matrix.publish;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.fop.SVGTranscoder;
import se.pelrabex.extensions.publish.ContentFilter;
import se.pelrabex.extensions.publish.ScriptProvider;
import se.pelrabex.extensions.publish.ScriptSources;
import se.pelrabex.extensions.publish.WebResourceProvider;
import se.pelrabex.extensions.publish.WebResources;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.mt.matrix.export.pdf.MatrixPDFExport;
import se.pelrabex.mt.matrix.model.MatrixFilter;
import se.pelrabex.mt.matrix.model.MatrixModel;
import se.pelrabex.mt.matrix.service.MatrixService;
import se.pelrabex.mt.matrix.storage.Matrix;
import se.pelrabex.mt.matrix.ui.MatrixWebTableModel;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.table.Classifier;
import se.pelrabex.mt.ui.table.WebTableBridge;
import se.pelrabex.mt.ui.table.WebTableRenderer;

/**
 * Serves as a service implementation for scripts and resources related to
 * matrix presentation in documentation. Collects the matrices to publish and
 * transforms them into scripts and PDF resources.
 *
 * Matrices are available for different filtering settings which are determined
 * by ContentFilter at the time of calling. The collection of matrices is
 * cleared once both getScriptSources and getResources have been called, so the
 * resulting JS matches the resources.
 */
public class MatrixScriptProvider implements ScriptProvider, WebResourceProvider {

    // matrices to be published plus corresponding data
    private final Set<Matrix> allMatricesToPublish = new HashSet<>();
    /**
     * Every matrix in this set is also in allMatricesToPublish, because addFilteredMatrixToPublish
     * adds to both; these matrices also get one extra PDF per context model.
     */
    private final Set<Matrix> filteredMatricesToPublish = new HashSet<>();
    /**
     * The first of getScriptSources and getResources sets this to true; the second finds it true,
     * resets all publish state and sets it back to false.
     */
    private final AtomicBoolean isOtherDone = new AtomicBoolean( false );

    private final AtomicReference<MatrixService> service = new AtomicReference<>();
    private final AtomicReference<SVGTranscoder> svgTranscoder = new AtomicReference<>();

    // UUIDs of models to build the filtered matrices for
    private Set<String> includedModelUUIDs = Collections.EMPTY_SET;

    // cell limit passed when refreshing a matrix model
    private static final long maxCells = 1_000_000_000_000l;

    protected void activate(ComponentContext cc) {}

    protected void deactivate(ComponentContext cc) {}

    protected void setMatrixService(MatrixService service) {
        this.service.set(service);
    }

    protected void setSVGTranscoder(SVGTranscoder svgTranscoder) {
        this.svgTranscoder.set(svgTranscoder);
    }

    protected void removeSVGTranscoder(SVGTranscoder svgTranscoder) {
        // The reference is cleared only if it still holds this exact instance, so unbinding an
        // older transcoder after a newer one was set leaves the newer one in place.
        this.svgTranscoder.compareAndSet(svgTranscoder, null);
    }

    synchronized void addUnfilteredMatrixToPublish(Matrix matrix) {
        // A null matrix throws NullPointerException with this message; adding a matrix twice has
        // no effect, since it is a set.
        allMatricesToPublish.add(Objects.requireNonNull(matrix, "matrix can not be null"));
    }

    synchronized void addFilteredMatrixToPublish(Matrix matrix) {
        // The null check runs before either set is touched, so a null never leaves the two sets
        // out of step.
        filteredMatricesToPublish.add(Objects.requireNonNull(matrix, "matrix can not be null"));
        // Also added to the full set, so a filtered matrix still gets its plain PDF and its script
        // entry.
        allMatricesToPublish.add(matrix);
    }

    synchronized void setIncludedModelUUIDs(Set<String> includedModelUUIDs) {
        // The set is stored as given and read in getResources, which produces one context PDF per
        // UUID; it is replaced by an empty set on reset.
        this.includedModelUUIDs = includedModelUUIDs;
    }

    @Override
    public synchronized ScriptSources getScriptSources(ContentFilter filter) {

        ScriptSources result = new ScriptSources();

        // The "\A" delimiter matches only at the start of input, so next() returns the whole
        // resource as one token; an empty resource would make next() throw NoSuchElementException.
        Scanner fieldProvider = new Scanner(getClass().getResourceAsStream("/js/fieldProvider.js"), "UTF-8").useDelimiter("\\A");
        String fieldHandler = fieldProvider.next();
        fieldProvider.close();

        Scanner menuProvider = new Scanner(getClass().getResourceAsStream("/js/menuProvider.js"), "UTF-8").useDelimiter("\\A");
        String menuHandler = menuProvider.next();
        menuProvider.close();

        // The script covers allMatricesToPublish with the plain filter, which includes the
        // filtered matrices, because they are added to both sets.
        result = result.
                addSource("matrix.js", getScript(allMatricesToPublish, filter.getLanguages(), createPlainFilter(filter))).
                addSource("matrix-field-provider.js", fieldHandler).
                addSource("matrix-menu-provider.js", menuHandler);

        // getAndSet returns the previous value. If getResources ran first, this call sees true,
        // clears everything and resets the flag; if this call runs first, it sees false and leaves
        // the sets for getResources.
        if(isOtherDone.getAndSet(true)) {
            allMatricesToPublish.clear();
            filteredMatricesToPublish.clear();
            includedModelUUIDs = Collections.EMPTY_SET;
            isOtherDone.set(false);
        }

        return result;
    }

    @Override
    public synchronized WebResources getResources(ContentFilter filter) {

        WebResources result = new WebResources();
        // Resources are named matrices/<language UUID>/<normalized title>.pdf, relative to the
        // published output.
        Path dir = Paths.get("matrices");

        MatrixFilter plainFilter = createPlainFilter(filter);

        // One PDF per matrix and language: for example, 2 matrices and 3 languages give 6 PDFs.
        for(Matrix matrix : allMatricesToPublish) {
            for(MTLanguage publishedLang : filter.getLanguages()) {
                Path resourceName = dir.resolve(Paths.get(String.format("%s/%s.pdf",
                        publishedLang.getUUID(), StringUtil.normalize(matrix.getTitle()))));
                result = writeMatrix(matrix, publishedLang, plainFilter, result, resourceName);
            }
        }

        // Context PDFs multiply matrices by languages by model UUIDs and end in -<model UUID>: 1
        // filtered matrix, 2 languages and 3 UUIDs give 6 more; an empty UUID set gives none.
        for(Matrix matrix : filteredMatricesToPublish) {
            for(MTLanguage publishedLang : filter.getLanguages()) {
                for(String ctxModelUUID : includedModelUUIDs) {
                    Path resourceName = dir.resolve(Paths.get(String.format("%s/%s-%s.pdf",
                            publishedLang.getUUID(), StringUtil.normalize(matrix.getTitle()), ctxModelUUID)));
                    result = writeMatrix(matrix, publishedLang, createCtxFilter(filter, ctxModelUUID), result, resourceName);
                }
            }
        }

        // Same reset as in getScriptSources, so the sets are cleared only after both outputs were
        // built from the same matrices.
        if(isOtherDone.getAndSet(true)) {
            allMatricesToPublish.clear();
            filteredMatricesToPublish.clear();
            includedModelUUIDs = Collections.EMPTY_SET;
            isOtherDone.set(false);
        }

        return result;
    }

    private static MatrixFilter createPlainFilter(ContentFilter filter) {

        // The context argument is ignored here: String ids pass if they name an included model or
        // symbol, DocumentIDs pass by document inclusion, and every other type is rejected.
        return new MatrixFilter() {

            @Override
            public boolean test(Object id, Collection<String> ctx) {

                if(id instanceof String) {
                    return filter.isModelIncluded((String)id) ||
                            filter.isSymbolIncluded((String)id);
                }
                else if(id instanceof Document.DocumentID) {
                    return filter.isDocumentIncluded((Document.DocumentID)id);
                }

                return false;
            }

            @Override
            public boolean isShowPrefix(Object type) {
                // Prefix visibility follows the ContentFilter setting for models, symbols or
                // documents; any other type gets no prefix.
                if(type instanceof MTModel) {
                    return filter.isShowModelPrefix();
                }
                else if(type instanceof MTSymbol) {
                    return filter.isShowObjectPrefix();
                }
                else if(type instanceof Document) {
                    return filter.isShowDocumentPrefix();
                }
                return false;
            }
        };
    }

    private static MatrixFilter createCtxFilter(ContentFilter filter, String expectedCtx) {

        MatrixFilter plainFilter = createPlainFilter(filter);

        // With a null context this behaves like the plain filter. Otherwise the context must also
        // contain expectedCtx: a context of ["a","b"] passes for "b" but not for "c".
        return (id, actualCtx) -> {
            // null is passed because the plain filter never reads its context argument.
            boolean acceptedByFirstFilter = plainFilter.test(id, null);
            return actualCtx != null ? acceptedByFirstFilter && actualCtx.contains(expectedCtx) : acceptedByFirstFilter;
        };
    }

    private WebResources writeMatrix(
            Matrix matrix, MTLanguage publishedLang, MatrixFilter filter, WebResources result, Path resourceName) {
        try {
            // A new exporter is built per PDF, using the FOP factory of the currently bound
            // service.
            MatrixPDFExport exporter = new MatrixPDFExport(service.get().getFOPFactory());
            var uiModel = new MatrixWebTableModel(matrix, publishedLang, filter);

            // get() blocks until the table model is built with the maxCells limit; a failed build
            // surfaces as ExecutionException and is logged below.
            uiModel.refresh(publishedLang, maxCells).get();

            // Icons are resolved per classifier through the service's drawable icon factory, in
            // the published language.
            WebTableRenderer renderer = (classifier) -> uiModel.getIcon(classifier, service.get().getDrawableIconFactory(), publishedLang);

            MatrixPDFExport.ExportResult exportResult =
                    exporter.export(matrix.getTitle(), uiModel, renderer, progress -> {});

            // On an export error no resource is added and nothing is logged; the matrix is simply
            // missing from the output.
            if(!exportResult.getError().isPresent()) {
                File tmpFile = exportResult.getExportPath().toFile();
                // The temporary PDF is kept until the JVM exits, since the resource refers to it
                // only by its file URL.
                tmpFile.deleteOnExit();

                result = result.addSource(resourceName, tmpFile.toURI().toURL());
            }

        } catch(InterruptedException | CompletionException | ExecutionException | MalformedURLException | IllegalArgumentException ex) {
            if(ex instanceof InterruptedException) {
                // Restores the interrupt flag swallowed by the catch; the loop in getResources
                // then goes on with the next matrix.
                Thread.currentThread().interrupt();
            }
            Logger.getLogger(MatrixScriptProvider.class.getName()).log(Level.SEVERE,
                    "Failed to add pdf for matrix '" + matrix.getTitle() + "'", ex);
        }

        // Callers reassign the returned WebResources, so an unchanged result means no PDF was
        // added.
        return result;
    }

    // escapes text for use inside a single-quoted JS string literal
    private static String escapeJs(String text) {
        if(text == null) {
            // A null title reaches String.format, which prints it as the word null inside the
            // quotes.
            return null;
        }
        // Backslashes are replaced first; otherwise the backslashes added for quotes and newlines
        // would be doubled again. Example: it's becomes it\'s.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Emits two functions that fill window.matrices, creating it if absent, then appends the
     * shared table view script.
     */
    private String getScript(Set<Matrix> matrices, Set<MTLanguage> languages, MatrixFilter filter) {

        StringBuilder environments = new StringBuilder();

        environments.append("(function(ns, $, undefined){\n");
            environments.append("if(!ns.lang) { ns.lang = {}; }\n");

            for(MTLanguage language : languages) {
                String lanUUID = language.getUUID();
                // Containers are created only when missing, so several scripts can add to the same
                // namespace without overwriting each other.
                environments.append(String.format("if(!ns['%s'])      { ns['%s'] = []; }\n", lanUUID, lanUUID)).
                    append(String.format("if(!ns.lang['%s']) { ns.lang['%s'] = []; }\n", lanUUID, lanUUID));
            }

            forEach(matrices, languages, (matrix, language) -> {
                // The same escaped title is stored under both ns[lang] and ns.lang[lang].
                environments.append(String.format("ns['%s']['%s'] = '%s';\n",
                        language.getUUID(), matrix.getUUID(), escapeJs(matrix.getTitle(language))));

                environments.append(String.format("ns.lang['%s']['%s'] = '%s';\n",
                        language.getUUID(), matrix.getUUID(), escapeJs(matrix.getTitle(language))));
            });

        environments.append("})(window.matrices = window.matrices || {}, jQuery);\n");

        environments.append("(function(ns, undefined) {\n");
            // maps language ids to maps of matrix ids to data fields
            environments.append("if(!ns.data) {ns.data = {};}\n");

            for(MTLanguage lang : languages) {
                environments.append(String.format("if(!ns.data['%s']) {ns.data['%s'] = [];} \n", lang.getUUID(), lang.getUUID()));
            }

            forEach(matrices, languages,
                    (matrix, language) -> {
                        // The data is inserted unquoted, as a JavaScript object literal.
                        environments.append(String.format("    ns.data['%s']['%s'] = %s;\n",
                                        language.getUUID(), matrix.getUUID(), getMatrixData(matrix, language, filter)));
            });
        environments.append("})(window.matrices = window.matrices || {});\n");

        String matrixView = WebTableBridge.getTableViewScript();

        return environments + matrixView;
    }

    /**
     * Matrices form the outer loop and languages the inner, so output is grouped by matrix.
     */
    private static void forEach(Collection<Matrix> matrices, Collection<MTLanguage> languages, BiConsumer<Matrix, MTLanguage> consumer) {
        for(Matrix matrix : matrices) {
            for(MTLanguage language : languages) {
                consumer.accept(matrix, language);
            }
        }
    }

    private String getMatrixData(Matrix matrix, MTLanguage lang, MatrixFilter filter) {

        var tableModel = new MatrixWebTableModel(matrix, lang, filter);

        WebTableRenderer renderer = (Classifier cls) -> tableModel.getIcon(cls, service.get().getDrawableIconFactory(), lang);

        // The model is built at the same cell limit as the PDF export.
        CompletableFuture<MatrixModel> future = tableModel.refresh(lang, maxCells);

        try {
            // join waits for the model; any failure is logged and "{}" is returned, so the script
            // is still built with an empty entry.
            MatrixModel model = future.join();
        } catch(Exception ex) {
            Logger.getLogger(MatrixScriptProvider.class.getName()).
                    log(Level.SEVERE, "Failed to publish matrix", ex);
            return "{}";
        }

        String data = WebTableBridge.getTableJSONData(tableModel, renderer);
        // The JSON is expected to start with "{", which substring(1) drops to prepend
        // hideEmptyCells: {"rows":[]} becomes { "hideEmptyCells": true, "rows":[]}.
        return "{ \"hideEmptyCells\": " + matrix.isHideEmpty() + ", " + data.substring(1);

    }

}
