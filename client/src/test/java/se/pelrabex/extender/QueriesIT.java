package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.mt.queries.actions.AttributeValuesAction;
import se.pelrabex.mt.queries.actions.SearchReplaceAction;
import se.pelrabex.mt.queries.actions.TypeAction;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.queries.ui.QueryEditor;
import se.pelrabex.mt.queries.ui.models.QueryResultModel;
import se.pelrabex.mt.ui.search.table.UITableSearch;

/**
 * Works with the content of a local repository through the query, validation and SQL parts as
 * the framework binds them, with no activation: a query with two filters kept as a stored query,
 * a field value set and titles replaced on its results, a model validated and fixed, a SELECT
 * through the SQL console's executor, and a plug-in bundle dropped into the watched folder.
 */
class QueriesIT {

    /**
     * Each test gets a fresh folder; the repository files are opened in it, and its plugins
     * subfolder is the folder that droppedBundleIsStarted drops its jar into.
     */
    @TempDir
    Path folder;

    /**
     * Set by open, so it is null in any test that has not called open yet, such as
     * droppedBundleIsStarted.
     */
    private MTStore store;
    /**
     * Kept so that each test can close the repository itself once it ends, because stop closes
     * only the framework.
     */
    private MTLocalRepositoryConnection connection;

    @AfterEach
    void stop() {
        // Only the framework is closed here; the repository connection is closed by the last line
        // of each test, so a test that fails earlier leaves that close to the framework shutdown.
        ExtensionFramework.close();
    }

    @Test
    void storedQueryResultsAreUpdated() throws Exception {
        open(ModellingIT.configuration());
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");
        SymbolType process = ModellingIT.coreSymbolType("PROCESS");
        ModellingIT.addSymbol(store, model, process, "Receive order", new Point(40, 40));
        ModellingIT.addSymbol(store, model, process, "Deliver order", new Point(400, 40));
        ModellingIT.addSymbol(store, model, process, "Send invoice", new Point(40, 240));
        ModellingIT.addSymbol(store, model, ModellingIT.coreSymbolType("DECISION"), "Order complete?",
                new Point(400, 240));

        // (1) Symbols of one type whose title holds a word, kept as plug-in data and run again.
        MTQuery query = store.getCurrentWorkspace().createQuery().symbols().selectAll()
                .withTypes(process).withPattern("order", store.getCurrentLanguage());
        // Of the four symbols, only two are process symbols whose title holds "order": Send
        // invoice does not hold the word, and Order complete? is a decision. The titles helper
        // sorts them, so Deliver comes before Receive.
        List<String> found = titles(query.execute());
        assertEquals(List.of("Deliver order", "Receive order"), found);
        // The proxy's UUID is made on this call, so the plug-in data saved under it can only be
        // found again through this provider's UUID.
        MTDataProvider provider = provider();
        // Wraps new workspace plug-in data under the stored query's entity key, together with the
        // query and its title; save writes it to the store.
        StoredQuery stored = new StoredQuery(store,
                store.getCurrentWorkspace().createPluginData(provider, StoredQuery.ENTITY_KEY), query, "Orders");
        stored.setFixed(false);
        stored.save();
        // Reads the stored query back from the store by provider UUID and data key instead of
        // reusing the object that saved it, so the round trip through the store is what gets
        // tested.
        MTQuery kept = store.getCurrentWorkspace().createQuery().workspacePluginData().selectAll()
                .withProvider(provider.getProviderUUID().toString()).withDataKey(StoredQuery.ENTITY_KEY);
        List<MTPluginData> data = kept.execute().getIterator(MTPluginData.class).stream().collect(Collectors.toList());
        assertEquals(1, data.size());
        // Rebuilt from the plug-in data alone; its UUID, title and query must match what was
        // saved, and the rebuilt query must find the same two titles.
        StoredQuery again = new StoredQuery(store, data.get(0));
        assertEquals(stored.getUUID(), again.getUUID());
        assertEquals("Orders", again.getTitle());
        assertEquals(found, titles(again.getQuery().execute()));

        // (2) The description of every result set at once, as the field action saves it.
        List<Object> values = new ArrayList<>(again.getQuery().execute().getIterator(MTSymbol.class)
                .stream().collect(Collectors.toList()));
        // The helper is given every attribute type of the repository, so the field action can
        // offer one lazy action for each type.
        AttributeHelper attributes = new AttributeHelper();
        attributes.setAttributeTypes(store.getCurrentRepository().findAttributeTypes());
        // The first attribute type the repository finds is taken as the description field, and the
        // lazy action for it is later matched by its title.
        MTAttributeType description = store.getCurrentRepository().findAttributeTypes().get(0);
        // The single input is typed into the first text field of the popup that the action shows,
        // and then the popup is confirmed at once.
        Results results = new Results(again.getQuery(), "Checked by sales");
        // Takes the first compatible field action for the two symbol values; with no extra results
        // asked for, its lazy actions are one for each field type.
        AttributeValuesAction setField = AttributeValuesAction.getCompatible(store, shell(), results, attributes,
                values, false).get(0);
        MTQueryActionProvider.QueryAction field = setField.loadLazyActions().stream()
                .filter(action -> action.getName().equals(description.getTitle())).findFirst().orElseThrow();
        // The errors proxy fails the test on any remote-change callback, so a conflict while
        // saving shows up as a failure right here.
        field.performAction(null, new Point(), errors());
        // Waits up to 30 seconds until valuesUpdated completes the future; showError would
        // complete it with an error instead, and get then throws.
        assertEquals(2, results.updated.get(30, TimeUnit.SECONDS).size());
        // Each symbol is looked up again from the workspace, so the values checked are the saved
        // ones and not the objects the action changed.
        for (String uuid : uuids(values)) {
            assertEquals("Checked by sales", store.getCurrentWorkspace().findSymbol(uuid).getAttribute(description)
                    .getData(store.getCurrentLanguage()));
        }

        // (3) "order" replaced by "purchase" in the titles of the results.
        results = new Results(again.getQuery(), "order", "purchase");
        // Uses the Results made just above: the two inputs are typed into the popup's first and
        // second text fields in that order, the search text first and the replacement second.
        SearchReplaceAction.getCompatible(store, shell(), null, results, values, false).get(0)
                .performAction(null, new Point(), errors());
        // Both results have their titles changed, so both are reported as updated.
        assertEquals(2, results.updated.get(30, TimeUnit.SECONDS).size());
        List<String> replaced = new ArrayList<>();
        for (String uuid : uuids(values)) {
            replaced.add(store.getCurrentWorkspace().findSymbol(uuid).getTitle());
        }
        // A null comparator sorts the titles by their natural order, giving the same order as the
        // titles helper.
        replaced.sort(null);
        assertEquals(List.of("Deliver purchase", "Receive purchase"), replaced);
        // After the replace, no title holds "order" any more, so the same stored query now finds
        // nothing.
        assertEquals(List.of(), titles(again.getQuery().execute()));
        connection.close();
    }

    @Test
    void storedListsAreBrowsed() throws Exception {
        open(ModellingIT.configuration());
        // The shell and its binder, as the drawing board registers them.
        Object shell = ModellingIT.standIn(Map.of(), Shell.class, Binder.class);
        for (Class<?> type : List.of(Shell.class, Binder.class)) {
            ExtensionFramework.getContext().registerService(type.getName(), shell, null);
        }
        // A null filter takes whichever query data provider service is registered.
        QueryDataProvider lists = ModellingIT.service(QueryDataProvider.class.getName(), null);
        // Saves an Activities list that selects all symbols; findQueries must then list it and
        // only it.
        lists.saveQuery(lists.createQuery(store.getCurrentWorkspace().createQuery().symbols().selectAll(), "Activities"));
        assertEquals(List.of("Activities"), lists.findQueries().stream().map(StoredQuery::getTitle)
                .collect(Collectors.toList()));
        // The sidebars build their tables at once, which takes a display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // Looking the browser sidebar up builds its tables, which is why the display check has to
        // come before it.
        Sidebar browser = ModellingIT.service(Sidebar.class.getName(), "se.pelrabex.mt.queries.ui.BrowserSidebarService");
        assertEquals("se.pelrabex.query.browser", browser.getID());
        connection.close();
    }

    @Test
    void objectsQueryShowsTheObjects() throws Exception {
        open(ModellingIT.configuration());
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");
        ModellingIT.addSymbol(store, model, ModellingIT.coreSymbolType("PROCESS"), "Receive order", new Point(40, 40));
        ModellingIT.addSymbol(store, model, ModellingIT.coreSymbolType("DECISION"), "Order complete?",
                new Point(400, 40));
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        CompletableFuture<Page<?>> search = attachedPage();
        Sidebar browser = ModellingIT.service(Sidebar.class.getName(), "se.pelrabex.mt.queries.ui.BrowserSidebarService");
        // Takes the first list found in the sidebar's components, which is the list of stored
        // queries.
        JList<?> queries = (JList<?>) RichTextIT.find(browser.getContent(), c -> c instanceof JList);
        // Waits up to 30 seconds for the attached page, then takes the first table found on it,
        // where the results are shown.
        JTable table = (JTable) RichTextIT.find(search.get(30, TimeUnit.SECONDS).getComponent(), c -> c instanceof JTable);

        // Objects, the second query of the browser, chosen with the Enter key.
        SwingUtilities.invokeAndWait(() -> {
            // Index 1 is the Objects query; the list's open action is the one bound to the Enter
            // key.
            queries.setSelectedIndex(1);
            // Both steps run on the event thread, and invokeAndWait blocks until they are done.
            queries.getActionMap().get("open").actionPerformed(null);
        });
        // The table is filled later, so waitFor polls until it holds a query result model with
        // both symbols.
        RichTextIT.waitFor(() -> table.getModel() instanceof QueryResultModel && table.getRowCount() == 2, "objects");
        List<Object> titles = new ArrayList<>();
        // Column 0 holds the title of each row.
        for (int row = 0; row < table.getRowCount(); row++) {
            titles.add(table.getModel().getValueAt(row, 0));
        }
        // One process symbol and one decision symbol, listed in the order the table shows them.
        assertEquals(List.of("Order complete?", "Receive order"), titles);
        connection.close();
    }

    @Test
    void searchPageListsTheOtherTypesAndResetsToTheModels() throws Exception {
        open(ModellingIT.configuration());
        ModellingIT.processModel(store, "Order handling");
        ModellingIT.processModel(store, "Invoicing");
        // A layer type, so the query of layer types further down finds exactly one row.
        MTLayerType layerType = store.getCurrentRepository().createLayerType(UUID.randomUUID().toString());
        layerType.setTitle("Notes layer");
        layerType.save();
        // An e-mail subscriber with no name, as the store's server makes one.
        Method create = store.getServer().getClass().getMethod("createSubscriber", String.class);
        create.setAccessible(true);
        ((MTSubscriber) create.invoke(store.getServer(), "noname@example.com")).save();
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        CompletableFuture<Page<?>> search = attachedPage();
        // Building the sidebar's content is what attaches the search page that the future catches.
        ModellingIT.<Sidebar>service(Sidebar.class.getName(), "se.pelrabex.mt.queries.ui.BrowserSidebarService").getContent();
        // The first Search page, with nothing chosen: the models, as its type chooser shows.
        QueryEditor page = (QueryEditor) search.get(30, TimeUnit.SECONDS);
        JTable table = (JTable) RichTextIT.find(page.getComponent(), c -> c instanceof JTable);
        // With no type chosen, the page shows the two models.
        RichTextIT.waitFor(() -> table.getModel() instanceof QueryResultModel && table.getRowCount() == 2, "models");
        assertEquals(List.of("Invoicing", "Order handling"),
                List.of(table.getModel().getValueAt(0, 0), table.getModel().getValueAt(1, 0)));

        // The search page given a query of the repository's layer types.
        MTQuery query = store.getCurrentWorkspace().createQuery().layerTypes().selectAll();
        // The query is set on the event thread, and the table refills later.
        SwingUtilities.invokeAndWait(() -> page.getBuilder().setQuery(query));
        // Only the Notes layer type exists, so one row is expected.
        RichTextIT.waitFor(() -> table.getModel() instanceof QueryResultModel && table.getRowCount() == 1, "layer types");
        assertEquals("Notes layer", table.getModel().getValueAt(0, 0));

        // Given a subscribers query, the nameless subscriber is listed by its address.
        MTQuery subscribers = store.getCurrentWorkspace().createQuery().subscribers().selectAll();
        SwingUtilities.invokeAndWait(() -> page.getBuilder().setQuery(subscribers));
        // The table still holds one row from the layer type query, so the row count alone would
        // pass too early; the title has to change as well.
        RichTextIT.waitFor(() -> table.getModel() instanceof QueryResultModel && table.getRowCount() == 1
                && !"Notes layer".equals(table.getModel().getValueAt(0, 0)), "subscribers");
        assertEquals("noname@example.com", table.getModel().getValueAt(0, 0));

        // Reset the filters: the models again.
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) RichTextIT.find(page.getComponent(),
                c -> c instanceof AbstractButton b && "Reset the filters".equals(b.getToolTipText()))).doClick());
        // The reset button is found by its tooltip; after the click, the page shows the two models
        // again.
        RichTextIT.waitFor(() -> table.getModel() instanceof QueryResultModel && table.getRowCount() == 2, "models again");
        assertEquals(List.of("Invoicing", "Order handling"),
                List.of(table.getModel().getValueAt(0, 0), table.getModel().getValueAt(1, 0)));
        connection.close();
    }

    @Test
    void searchPageCountsTheSelectionAfterAFind() throws Exception {
        open(ModellingIT.configuration());
        ModellingIT.processModel(store, "Order handling");
        ModellingIT.processModel(store, "Invoicing");
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        CompletableFuture<Page<?>> search = attachedPage();
        ModellingIT.<Sidebar>service(Sidebar.class.getName(), "se.pelrabex.mt.queries.ui.BrowserSidebarService").getContent();
        QueryEditor page = (QueryEditor) search.get(30, TimeUnit.SECONDS);
        JTable table = (JTable) RichTextIT.find(page.getComponent(), c -> c instanceof JTable);
        RichTextIT.waitFor(() -> table.getModel() instanceof QueryResultModel && table.getRowCount() == 2, "models");
        // Find "Order", a part of a title but no whole title, then select a model: the count tells it.
        JTextField find = (JTextField) RichTextIT.find(RichTextIT.find(page.getComponent(),
                c -> c instanceof UITableSearch), c -> c instanceof JTextField);
        // "Order" is part of the title Order handling but is no whole title, and typing it into
        // the table's find field is the find that comes before the selection.
        SwingUtilities.invokeAndWait(() -> find.setText("Order"));
        // Selects the first row on the event thread, and a label on the page should then count it.
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        // Polls until some label on the page ends with the count of one selected row; waitFor
        // reports "the count of the selection" if that never happens.
        RichTextIT.waitFor(() -> RichTextIT.find(page.getComponent(), c -> c instanceof JLabel label
                && String.valueOf(label.getText()).endsWith("(1 selected)")), "the count of the selection");
        connection.close();
    }

    @Test
    void entityPropertiesAreFound() throws Exception {
        open(ModellingIT.configuration());
        // The information model types come from this extension, found by its class name.
        ModelExtension info = ModellingIT.extension("se.pelrabex.mt.infomodeling.types.InfoModelingExtension");
        MTCompleteModel model = store.getCurrentWorkspace().createModel(
                ModellingIT.type(info.getModelTypes(), "INFORMATION_MODEL"), UUID.randomUUID().toString());
        // The model is saved before a vertex is added to it.
        model.save();
        // An entity symbol titled Customer, and its plug-in data is fetched through the
        // information model's data provider.
        MTCompleteVertex customer = ModellingIT.addSymbol(store, model,
                ModellingIT.type(info.getSymbolTypes(), "INFO_ENTITY"), "Customer", new Point(40, 40));
        // A new entity with its primary key property, saved as the information model's editor saves it.
        Object entity = customer.getSymbol().getPluginData(ModellingIT.<MTDataProvider>service(
                MTDataProvider.class.getName(), "se.pelrabex.mt.infomodeling.storage.InfoDataProvider"));
        // The plug-in data is typed only as Object here, so save is called by reflection; saving
        // it is what stores the entity's primary key property.
        entity.getClass().getMethod("save").invoke(entity);
        // The query of entity properties must then find just the primary key property, Customer
        // id.
        assertEquals(List.of("Customer id"), store.getCurrentWorkspace().createQuery().entityProperties().selectAll()
                .execute().getIterator(MTEntityProperty.class).stream()
                .map(property -> property.getTitle()).collect(Collectors.toList()));
        connection.close();
    }

    @Test
    void lockedObjectGetsNewRevision() throws Exception {
        open(ModellingIT.configuration());
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");
        String uuid = ModellingIT.addSymbol(store, model, ModellingIT.coreSymbolType("PROCESS"), "Receive order",
                new Point(40, 40)).getSymbol().getUUID();
        // The symbol is found again before each operation, so each one works on the store's
        // current revision.
        store.getCurrentWorkspace().findSymbol(uuid).lockRevision().performOperation("Approved");
        store.getCurrentWorkspace().findSymbol(uuid).createRevision().performOperation("Changed");
        MTSymbol next = store.getCurrentWorkspace().findSymbol(uuid);
        // Locking revision 1 and then asking for a new revision gives revision 2, which is not
        // locked.
        assertEquals(2, next.getRevision().getRevision());
        assertEquals(false, next.isRevisionLocked());
        connection.close();
    }

    @Test
    void lockedObjectGetsNewTypeAfterTheDialog() throws Exception {
        open(ModellingIT.configuration());
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");
        String uuid = ModellingIT.addSymbol(store, model, ModellingIT.coreSymbolType("PROCESS"), "Receive order",
                new Point(40, 40)).getSymbol().getUUID();
        // The model is locked, so the symbol is changed as part of a locked revision.
        model.lockRevision().performOperation("Approved");
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // Change object type to Decision, as the Search page's menu runs it on the locked object.
        SymbolVariant decision = ModellingIT.coreSymbolType("DECISION").getVariants().get(0);
        // The symbol list is wrapped in an ArrayList, so the action gets a list it can change.
        changeTypeWithNewVersion(store.getCurrentWorkspace().createQuery().symbols().selectAll(),
                new ArrayList<>(List.of(store.getCurrentWorkspace().findSymbol(uuid))), decision.getName());
        // waitFor polls until the returned value is not null, which is when the symbol's variant
        // is the decision variant.
        MTSymbol next = RichTextIT.waitFor(() -> {
            MTSymbol symbol = store.getCurrentWorkspace().findSymbol(uuid);
            return decision.getID().equals(symbol.getVariant().getID()) ? symbol : null;
        }, "new type");
        // Revision 2 shows that the change went through the Create new version choice in the
        // dialog.
        assertEquals(2, next.getRevision().getRevision());
        connection.close();
    }

    @Test
    void lockedModelGetsNewTypeAfterTheDialog() throws Exception {
        open(ModellingIT.configuration());
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");
        // The model itself is locked, so changing its type needs a new version.
        model.lockRevision().performOperation("Approved");
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // Change model type to General model, as the Search page's menu runs it on the locked model.
        ModelType general = ModellingIT.type(ModellingIT.extension(ModellingIT.CORE).getModelTypes(), "GENERAL_MODEL");
        // Here the values list is immutable, unlike the symbol case above.
        changeTypeWithNewVersion(store.getCurrentWorkspace().createQuery().models().selectAll(),
                List.of(store.getCurrentWorkspace().findModel(model.getUUID())), general.getName());
        // Polls until the model's type id is the general model's id.
        MTModelHeader next = RichTextIT.waitFor(() -> {
            MTModelHeader found = store.getCurrentWorkspace().findModel(model.getUUID());
            return general.getID().equals(found.getTypeID()) ? found : null;
        }, "new type");
        // As with the symbol, the type change made revision 2.
        assertEquals(2, next.getRevision().getRevision());
        connection.close();
    }

    /**
     * Runs the type action of the name on the values of the query's results, as the Search page's
     * menu runs it, and clicks Create new version in the dialog that it asks with.
     */
    private void changeTypeWithNewVersion(MTQuery query, List<?> values, String name) throws Exception {
        // The first compatible type action, given only the core extension; the Results passed to
        // it answer with no inputs.
        TypeAction<?> types = TypeAction.getCompatible(store, shell(), new Results(query),
                List.of(ModellingIT.extension(ModellingIT.CORE)), List.of(), values, false).get(0);
        // The action whose name is the display name of the wanted symbol variant or model type.
        MTQueryActionProvider.QueryAction change = types.loadLazyActions().stream()
                .filter(action -> action.getName().equals(name)).findFirst().orElseThrow();
        // performAction asks through a dialog, so it is run later on the event thread, and this
        // thread can then go on to find the dialog's button.
        SwingUtilities.invokeLater(() -> change.performAction(null, new Point(), errors()));
        // Finds the button labelled Create new version among the shown components.
        AbstractButton create = (AbstractButton) RichTextIT.find(c -> c instanceof AbstractButton button
                && "Create new version".equals(button.getText()));
        // Clicking it on the event thread lets the action go on and make revision 2.
        SwingUtilities.invokeLater(create::doClick);
    }

    @Test
    void modelIsValidatedAndFixed() throws Exception {
        // Process symbols keep the size the configuration gives them.
        open(ModellingIT.configuration().replace("version=\"12\"/>",
                "version=\"12\"><symbolsizes><symbol type=\"process\"><width>120</width><height>60</height>"
                + "<canchange>false</canchange></symbol></symbolsizes></repository-profile>"));
        // The configuration service reads the symbol sizes added to the profile above: process
        // symbols are 120 by 60 and cannot change size.
        RepositoryConfiguration configuration = ModellingIT.service(RepositoryConfiguration.class.getName(), null);
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");
        MTCompleteVertex vertex = ModellingIT.addSymbol(store, model, ModellingIT.coreSymbolType("PROCESS"),
                "Receive order", new Point(40, 40));
        // 200 by 30 is not the 120 by 60 the configuration requires, so validating should give
        // exactly one size error.
        vertex.setBounds(new Rectangle(40, 40, 200, 30));
        vertex.save();
        model.save();

        // The validator's own classes, as its bundle holds them.
        Object validator = bundleClass("se.pelrabex.validator.ModelValidator")
                .getConstructor(MTStore.class, RepositoryConfiguration.class, Binder.class, List.class)
                .newInstance(store, configuration, null, List.of());
        // validate takes a model header, so the model is looked up again from the workspace.
        Method validate = validator.getClass().getMethod("validate", MTModelHeader.class);
        List<?> errors = (List<?>) validate.invoke(validator, store.getCurrentWorkspace().findModel(model.getUUID()));
        assertEquals(1, errors.size(), "errors " + errors);
        assertEquals("SymbolSizeValidationError", errors.get(0).getClass().getSimpleName());
        // The fix action is made with the size the configuration requires.
        Object resize = bundleClass("se.pelrabex.validator.ui.actions.SymbolSizeErrorAction")
                .getConstructor(Dimension.class).newInstance(new Dimension(120, 60));
        // performAction is looked up on the ErrorAction class with the bundle's own
        // ValidationError type, because both classes are known here only by name.
        bundleClass("se.pelrabex.validator.ui.actions.ErrorAction")
                .getMethod("performAction", bundleClass("se.pelrabex.validator.errors.ValidationError"))
                .invoke(resize, errors.get(0));
        // The validator is reset before the same model is validated again.
        validator.getClass().getMethod("reset").invoke(validator);
        // After the resize, validating the model gives no errors.
        assertEquals(List.of(), validate.invoke(validator, store.getCurrentWorkspace().findModel(model.getUUID())));
        MTCompleteVertex fixed = store.getCurrentWorkspace().findModel(model.getUUID()).load().getVertices()
                .iterator().next();
        // The saved vertex now has the configured size.
        assertEquals(new Dimension(120, 60), fixed.getBounds().getSize());
        connection.close();
    }

    @Test
    void sqlConsoleSelectsFromRepository() throws Exception {
        open(ModellingIT.configuration());
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");
        List<String> log = new ArrayList<>();
        // The console's executor, as its bundle holds it, on the store's connection.
        Class<?> functions = bundleClass("se.pelrabex.mt.sqleditor.SQLFunctions");
        // The executor is given a null connection, the store, a functions object and a consumer
        // that adds each message to the log.
        Object executor = bundleClass("se.pelrabex.mt.sqleditor.SQLExecutor")
                .getConstructor(MTStore.class, Connection.class, functions, Consumer.class)
                .newInstance(store, null, functions.getConstructor(MTStore.class).newInstance(store),
                        (Consumer<String>) log::add);
        // The second argument is the model's UUID in single quotes; execute gives an Optional,
        // which must not be empty.
        Object result = ((Optional<?>) executor.getClass().getMethod("execute", String.class, String.class)
                .invoke(executor, "SELECT uuid FROM model WHERE uuid = ?", "'" + model.getUUID() + "'")).orElseThrow();
        // No message is logged for a query that runs without problems.
        assertEquals(List.of(), log);
        // A SELECT is not an update, and its rows come back as an array of rows, one array of
        // column values for each.
        assertEquals(false, result.getClass().getMethod("isUpdate").invoke(result));
        Object[][] rows = (Object[][]) result.getClass().getMethod("getResultSet").invoke(result);
        assertEquals(1, rows.length);
        // One row, whose only column is the model's UUID.
        assertEquals(model.getUUID(), String.valueOf(rows[0][0]));
        connection.close();
    }

    @Test
    void droppedBundleIsStarted() throws Exception {
        // The folder is polled every 500 ms while the framework starts; the property is cleared
        // afterwards so it does not carry over to later starts.
        System.setProperty("felix.fileinstall.poll", "500");
        try {
            ModellingIT.start(folder);
        } finally {
            System.clearProperty("felix.fileinstall.poll");
        }
        // A bundle needs a manifest version, the manifest version 2 header, a symbolic name and a
        // version, and nothing else.
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", "se.pelrabex.test.dropped");
        main.putValue("Bundle-Version", "1.0.0");
        File jar = folder.resolve("dropped.jar").toFile();
        // The jar holds only its manifest.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
        }
        // The jar is written outside the plugins folder and then moved in, so the watched folder
        // never holds a half-written file.
        Files.move(jar.toPath(), folder.resolve("plugins").resolve("dropped.jar"));
        Bundle dropped = null;
        // Gives the watcher up to 30 seconds to install and start the bundle.
        long end = System.currentTimeMillis() + 30_000;
        // Loops until the bundle is found and active, or until time runs out; the asserts below
        // then tell which of the two failed.
        while (System.currentTimeMillis() < end && (dropped == null || dropped.getState() != Bundle.ACTIVE)) {
            Thread.sleep(200);
            // The bundle list is read again on each pass, because the bundle only appears once it
            // is installed.
            for (Bundle bundle : ExtensionFramework.getContext().getBundles()) {
                if ("se.pelrabex.test.dropped".equals(bundle.getSymbolicName())) {
                    dropped = bundle;
                }
            }
        }
        assertNotNull(dropped, "dropped bundle");
        assertEquals(Bundle.ACTIVE, dropped.getState());
    }

    /** A class of the plug-in bundle that holds it. */
    private static Class<?> bundleClass(String name) {
        // Bundle 0 is the framework's system bundle and is skipped; the first other bundle that
        // can load the name is used.
        for (Bundle bundle : ExtensionFramework.getContext().getBundles()) {
            try {
                if (bundle.getBundleId() != 0) {
                    // loadClass can also reach a class through the bundle's imports, so the class
                    // may come from a bundle other than the one that holds it.
                    return bundle.loadClass(name);
                }
            } catch (ClassNotFoundException e) {
                // In another bundle.
            }
        }
        // Reached when no bundle other than the system bundle can load the name.
        throw new AssertionError("no bundle holds " + name);
    }

    /** The titles of the symbols of the result, sorted. */
    private static List<String> titles(MTQueryResult result) throws Exception {
        // Only symbol results are read, and their titles are sorted in natural order.
        return result.getIterator(MTSymbol.class).stream().map(symbol -> symbol.getTitle()).sorted()
                .collect(Collectors.toList());
    }

    private static List<String> uuids(List<Object> symbols) {
        // Each value must be an MTSymbol; the cast fails for any other value.
        return symbols.stream().map(symbol -> ((MTSymbol) symbol).getUUID()).collect(Collectors.toList());
    }

    /** A plug-in's data provider, known by its UUID. */
    private static MTDataProvider provider() {
        // A new UUID is made on each call, so each provider stands for a plug-in of its own; every
        // method other than getProviderUUID returns null.
        UUID uuid = UUID.randomUUID();
        return (MTDataProvider) Proxy.newProxyInstance(QueriesIT.class.getClassLoader(),
                new Class<?>[] {MTDataProvider.class},
                (proxy, method, args) -> method.getName().equals("getProviderUUID") ? uuid : null);
    }

    /** The shell, with nothing shown. */
    private static Shell shell() {
        return (Shell) ModellingIT.standIn(Map.of(), Shell.class);
    }

    private static MTRemoteChangeHandler errors() {
        // Any callback fails the test with the method's name and arguments.
        return (MTRemoteChangeHandler) Proxy.newProxyInstance(QueriesIT.class.getClassLoader(),
                new Class<?>[] {MTRemoteChangeHandler.class}, (proxy, method, args) -> {
                    throw new AssertionError(method.getName() + " " + List.of(args));
                });
    }

    /**
     * The result list of a query as the actions see it: its popups are confirmed at once with the
     * texts typed into their fields in order, and the values the action updated are kept.
     */
    private static final class Results implements MTQueryActionProvider.Support {

        private final MTQuery query;
        private final String[] inputs;
        /**
         * Completed by valuesUpdated with the updated values, or completed exceptionally by
         * showError.
         */
        final CompletableFuture<List<Object>> updated = new CompletableFuture<>();

        Results(MTQuery query, String... inputs) {
            this.query = query;
            this.inputs = inputs;
        }

        @Override
        public Optional<String> getQueryID() {
            // No query ID and no result are offered, so the actions have only the query to work
            // with.
            return Optional.empty();
        }

        @Override
        public MTQuery getQuery() {
            return query;
        }

        @Override
        public Optional<MTQueryResult> getQueryResult() {
            return Optional.empty();
        }

        @Override
        public Component getResultComponent() {
            return null;
        }

        @Override
        public boolean isEmptySelection() {
            // The selection is never empty, while getAllValues gives an empty list.
            return false;
        }

        @Override
        public <T> List<T> getAllValues() {
            return List.of();
        }

        @Override
        public MTQueryActionProvider.RevisionHandler createRevisionHandler(Component invoker, Point p) {
            // Reaching a locked revision here fails the test; the locked cases go through the
            // action's own dialog instead.
            return new MTQueryActionProvider.RevisionHandler() {
                @Override
                public void addLockedRevision(Object value) {
                    throw new AssertionError("locked " + value);
                }

                @Override
                public void showLockedRevisions() {
                }
            };
        }

        @Override
        public JDialog showPopup(JComponent content, Optional<String> description, Runnable onOk, Runnable onCancel,
                Supplier<Boolean> inputValid, Component invoker, Point p, boolean hideable,
                boolean closeOnValidationError) {
            // The popup's text fields are collected in the order the components are nested, depth
            // first.
            List<JTextField> fields = new ArrayList<>();
            collect(content, fields);
            // Input i goes to text field i; more inputs than fields would throw, and fields left
            // over keep their text.
            for (int i = 0; i < inputs.length; i++) {
                fields.get(i).setText(inputs[i]);
            }
            // A popup with no check passes; one with a check must accept the typed inputs.
            assertTrue(inputValid == null || inputValid.get(), "input valid");
            // OK is run at once, with no dialog shown, so null is returned in place of a dialog.
            onOk.run();
            return null;
        }

        /**
         * A text field is not searched for nested fields; any other container is searched in
         * depth.
         */
        private static void collect(Container container, List<JTextField> fields) {
            for (Component component : container.getComponents()) {
                if (component instanceof JTextField) {
                    fields.add((JTextField) component);
                } else if (component instanceof Container) {
                    collect((Container) component, fields);
                }
            }
        }

        @Override
        public void showError(String errorMessage) {
            // The error fails the waiting test through the future.
            updated.completeExceptionally(new AssertionError(errorMessage));
        }

        @Override
        public void valueAdded(Object value) {
        }

        @Override
        public void valuesUpdated(List<Object> values) {
            // The first call completes the future, and later calls change nothing.
            updated.complete(values);
        }

        @Override
        public void valuesRemoved(List<Object> values) {
        }

        @Override
        public void resultUpdated() {
        }
    }

    /** Starts the framework and opens a new local repository of the configuration, with no activation. */
    /** The shell and its binder, which keep the search page that the browser attaches. */
    private static CompletableFuture<Page<?>> attachedPage() {
        // The future is completed by the shell's openAttachedPage, whose first argument is the
        // page being attached.
        CompletableFuture<Page<?>> search = new CompletableFuture<>();
        Object shell = ModellingIT.standIn(Map.of("openAttachedPage", args -> search.complete((Page<?>) args[0])),
                Shell.class, Binder.class);
        for (Class<?> type : List.of(Shell.class, Binder.class)) {
            ExtensionFramework.getContext().registerService(type.getName(), shell, null);
        }
        return search;
    }

    private void open(String configuration) throws Exception {
        // Opens a new local repository in the temp folder with the given configuration and keeps
        // the connection, then fills store from the registered store service; store is only filled
        // once the repository is open.
        connection = ModellingIT.openRepository(folder, configuration);
        store = ModellingIT.service(MTStore.class);
    }
}
