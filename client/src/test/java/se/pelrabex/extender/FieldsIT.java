/*
 * Integration tests that start the extension framework on a temporary local repository and
 * exercise field types, filtering symbols by field values, managed documents, document types, link
 * checking and the document sidebar. Each test opens a repository first, either through open() or,
 * for the sidebar tests, through a repository with the shell. That step sets the store field,
 * which the helpers addSymbol, filtered and documentType read, so they may only run after it.
 * Components are fetched by implementation class name through ModellingIT.service, and their
 * panels are loaded reflectively through the component's own class loader. The framework is closed
 * after every test, and the sidebar tests are skipped without a display.
 */
package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.editors.EditorFactory;

/**
 * Works with fields and documents of a local repository through the field-type and document parts
 * as the framework binds them, with no activation: a field type of each kind the parts provide,
 * saved as the field type editor saves it, values set on symbols and symbols filtered by them, a
 * document of the built-in source linked to a model, and the document sidebar's Edit and Open
 * (with a display).
 */
class FieldsIT {

    /**
     * Component class name of the built-in document source. Three tests pass it to
     * ModellingIT.service with a null second argument.
     */
    private static final String DOCUMENTS = "se.pelrabex.mt.documents.MTDocumentSource";

    /**
     * JUnit gives each test a new empty directory. It holds the repository, and in the link test
     * it is also the document root that the missing manual.pdf is looked up in.
     */
    @TempDir
    Path folder;

    /**
     * Set by open() or by openRepositoryWithShell. The helper methods dereference it, so they must
     * not be called before one of those.
     */
    private MTStore store;
    /**
     * Set only by open(), so it is not set in the sidebar tests. The tests that call open() close
     * it as their last step, and that step is skipped when an earlier assertion fails.
     */
    private MTLocalRepositoryConnection connection;

    @AfterEach
    void stop() {
        // Runs after each test whether it passed or failed, so the next test starts the framework
        // afresh.
        ExtensionFramework.close();
    }

    @Test
    void fieldTypesAreCreatedAndFiltered() throws Exception {
        open();
        // Every field type created below is attached to this symbol type, and the symbols are
        // created from it.
        SymbolType process = ModellingIT.coreSymbolType("PROCESS");

        // (1) One field type of each kind, with the data type's default refinement and its editor.
        Map<String, String> kinds = new LinkedHashMap<>();
        // Keys are data type component names and values are the input type IDs stored on the field
        // types. The LinkedHashMap creates them in this order.
        kinds.put("se.pelrabex.mt.option.attribute.OptionType", "se.pelrabex.option.editor");
        kinds.put("se.pelrabex.mt.option.attribute.ChecklistType", "se.pelrabex.checklist.editor");
        kinds.put("se.pelrabex.mt.option.attribute.SymbolAttributeDataType", "se.pelrabex.symbol.editor");
        kinds.put("se.pelrabex.mt.option.attribute.RelationAttributeDataType", "se.pelrabex.relation.editor");
        kinds.put("se.pelrabex.mt.simple.attribute.NumberType", "se.pelrabex.number.editor");
        kinds.put("se.pelrabex.mt.simple.attribute.TextType", "simple-text-editor");
        // Keyed by the data type's own ID, not by the component name, so later lookups use IDs
        // such as the option attribute's.
        Map<String, MTAttributeType> created = new LinkedHashMap<>();
        for (Map.Entry<String, String> kind : kinds.entrySet()) {
            AttributeDataType dataType = ModellingIT.service(AttributeDataType.class.getName(), kind.getKey());
            // A random UUID keeps every field type distinct. The second argument is the input type
            // and the third is the data type ID.
            MTAttributeType type = store.getCurrentRepository().createAttributeType(UUID.randomUUID().toString(),
                    kind.getValue(), dataType.getID());
            // The default refinement may be null, which is why the language loop below stores an
            // empty string in that case.
            Refinement refinement = dataType.createDefaultRefinement();
            if (dataType.getID().equals("se.pelrabex.option.attribute")
                    || dataType.getID().equals("se.pelrabex.checklist.attribute")) {
                // Two options, as the refinement table edits them: the default row and an added one.
                RefinementElement options = refinement.getElements().get(0);
                // The default refinement holds one row. This assertion guards the row indices 0
                // and 1 used just after it.
                assertEquals(1, options.getRowSize());
                // Column 1 takes the option title here, while column 0 is read later as the
                // generated option key.
                options.setValueAt(0, 1, "High", false);
                options.add();
                options.setValueAt(1, 1, "Low", true);
            }
            // Every current language gets the data type ID as its title and the same refinement
            // string.
            for (MTLanguage language : store.getCurrentLanguages()) {
                type.setTitle(language, dataType.getID());
                type.setRefinement(language, refinement == null ? "" : refinement.getRefinementString());
            }
            // Attached before save(), so findAttributeTypes(process) below returns this type.
            type.connectToSymbolType(process, -1);
            type.save();
            created.put(dataType.getID(), type);
        }
        List<String> found = new ArrayList<>();
        // The repository may list other field types for the process, so only created ones are
        // compared and containsAll is used rather than equality. The comparison checks that the
        // saved input type reads back unchanged.
        for (MTAttributeType type : store.getCurrentRepository().findAttributeTypes(process)) {
            found.add(type.getDataType());
            if (created.containsKey(type.getDataType())) {
                assertEquals(created.get(type.getDataType()).getInputType(), type.getInputType());
            }
        }
        assertTrue(found.containsAll(created.keySet()), "field types " + found);

        // (2) An option, a checklist, a symbol, a number and a text on two symbols, and the symbols
        // filtered by each value.
        MTAttributeType option = created.get("se.pelrabex.option.attribute");
        MTAttributeType number = created.get("se.pelrabex.number");
        MTAttributeType text = created.get("se.pelrabex.simple.text");
        AttributeDataType optionType = ModellingIT.service(AttributeDataType.class.getName(),
                "se.pelrabex.mt.option.attribute.OptionType");
        // The option refinement is parsed back from the stored string. Two rows show that the
        // added row was saved along with the default one.
        RefinementElement options = optionType.createRefinement(option.getRefinement()).getElements().get(0);
        assertEquals(2, options.getRowSize());
        String high = options.getValueAt(0, 0);
        String low = options.getValueAt(1, 0);
        // Keys come from column 0 and are not set by the test. They must be non-empty and distinct
        // for the filters below to tell the two symbols apart.
        assertTrue(!high.isEmpty() && !high.equals(low), "option keys " + high + " " + low);
        MTAttributeType checklist = created.get("se.pelrabex.checklist.attribute");
        MTAttributeType symbolField = created.get("se.pelrabex.symbol.attribute");
        AttributeDataType checklistType = ModellingIT.service(AttributeDataType.class.getName(),
                "se.pelrabex.mt.option.attribute.ChecklistType");
        RefinementElement checks = checklistType.createRefinement(checklist.getRefinement()).getElements().get(0);
        String first = checks.getValueAt(0, 0);
        String second = checks.getValueAt(1, 0);
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");
        // Has no field values and serves as the target of the symbol field on Receive order.
        String customer = addSymbol(model, process, "Customer", Map.of());
        // The checklist value lists keys between bars. Receive order carries both keys and Deliver
        // order only the second, so filtering on the first key returns only Receive order.
        String urgent = addSymbol(model, process, "Receive order", Map.of(option, high, number, "12", text,
                "urgent order", checklist, "|" + first + "|" + second + "|", symbolField, customer));
        addSymbol(model, process, "Deliver order", Map.of(option, low, number, "3", text, "routine",
                checklist, "|" + second + "|"));

        MTAttributeFilterType selects = filterType("se.pelrabex.mt.option.filter.OptionFilterType");
        MTAttributeFilterType numbers = filterType("se.pelrabex.mt.simple.filter.NumberFilterType");
        MTAttributeFilterType texts = filterType("se.pelrabex.mt.simple.filter.TextFilterType");
        // Each filter type applies to its own data type and not to the others.
        assertTrue(selects.isApplicable(option) && numbers.isApplicable(number) && texts.isApplicable(text));
        assertTrue(!numbers.isApplicable(text) && !texts.isApplicable(number) && !selects.isApplicable(number));
        MTAttributeFilter selected = selects.createFilter(option);
        assertTrue(selected.getAvailableKeys().containsAll(List.of(high, low)), "keys " + selected.getAvailableKeys());
        assertEquals("High", selected.getTitle(high));
        // Only Receive order holds the High key, so the result is that symbol alone.
        selected.setSelectedKeys(List.of(high));
        assertEquals(List.of(urgent), filtered(selected));
        // The filter string names the field by its UUID. Receive order (12) passes the comparison
        // with 5.0, while Deliver order (3) and Customer (no value) do not.
        MTAttributeFilter greater = numbers.createFilter(number, "((#" + number.getUUID() + " 5.0 >))");
        assertTrue(greater.isFiltering());
        assertEquals(List.of(urgent), filtered(greater));
        // A number filter with only its second comparison set filters too
        assertTrue(numbers.createFilter(number, "EQUALS||true|GREATER|5.0").isFiltering());
        // Number cells sorted: no value and text that is no number show empty and come first
        AttributePresenter<PreparedAttribute> presenter = ModellingIT.service(AttributePresenter.class.getName(),
                "se.pelrabex.mt.simple.presenter.StringPresenter");
        AttributeDataType numberType = ModellingIT.service(AttributeDataType.class.getName(),
                "se.pelrabex.mt.simple.attribute.NumberType");
        List<PreparedAttribute> cells = new ArrayList<>();
        for (String value : Arrays.asList("12", "many", null, "3")) {
            // Prepares one cell per value with the number field's refinement and data type. The
            // null value stands for a symbol with no value.
            cells.add(presenter.prepare(value, number.getRefinement(), numberType, null));
        }
        cells.sort(presenter.getComparator(number.getRefinement(), store.getCurrentLanguage(), numberType));
        // The expected list shows numeric order: 3 comes before 12, although as text "12" sorts
        // before "3". "many" and the null value both show as empty and sort first, and the " kr"
        // suffix comes from the number field's stored refinement.
        assertEquals(List.of("", "", "3 kr", "12 kr"),
                cells.stream().map(presenter::stringPresentation).collect(Collectors.toList()));
        MTAttributeFilter contains = texts.createFilter(text, "CONTAINS|false|false|urgent");
        // The filter string read back from the filter equals the string it was created from.
        assertEquals("CONTAINS|false|false|urgent", contains.getFilterString());
        assertEquals(List.of(urgent), filtered(contains));
        MTAttributeFilter checked = filterType("se.pelrabex.mt.option.filter.ChecklistFilterType").createFilter(checklist);
        // Deliver order holds only the second key, so checking the first key keeps only Receive
        // order.
        checked.setSelectedKeys(List.of(first));
        assertEquals(List.of(urgent), filtered(checked));
        MTAttributeFilter bySymbol = filterType("se.pelrabex.mt.option.filter.SymbolFilterType")
                .createFilter(symbolField, customer);
        assertEquals(List.of(urgent), filtered(bySymbol));
        // Search text with the brackets and the backslash of the query language finds that text
        String draft = addSymbol(model, process, "Check order", Map.of(text, "order [Draft] a\\b"));
        assertEquals(List.of(draft), filtered(texts.createFilter(text, "CONTAINS|false|false|[draft] a\\b")));
        // Closed here, at the end of the test, so the connection is not closed when an assertion
        // above fails.
        connection.close();
    }

    @Test
    void fieldTypeEditorKeepsTheStoredInputType() throws Exception {
        open();
        AttributeDataType text = ModellingIT.service(AttributeDataType.class.getName(),
                "se.pelrabex.mt.simple.attribute.TextType");
        AttributeEditor textField = ModellingIT.service(AttributeEditor.class.getName(),
                "se.pelrabex.mt.simple.input.TextEditor");
        // A second editor of text fields, whose name comes before the text field's
        AttributeEditor other = (AttributeEditor) ModellingIT.standIn(Map.of("getID", args -> "other-text-editor",
                "getName", args -> "Another editor", "isSupported", args -> true), AttributeEditor.class);
        // The field type is created with the text editor as its input type and is not saved before
        // the editor opens it.
        MTAttributeType type = store.getCurrentRepository().createAttributeType(UUID.randomUUID().toString(),
                textField.getID(), text.getID());

        // (7) Opened in the field type editor, the field type keeps its input type, selected.
        EditorFactory factory = ModellingIT.service(EditorFactory.class.getName(), "se.pelrabex.mt.attributeeditor.Factory");
        // The panel class lives with the factory's component, so it is loaded through that class
        // loader.
        Class<?> panelType = factory.getClass().getClassLoader().loadClass("se.pelrabex.mt.attributeeditor.EditorPanel");
        // Swing components are built on the event dispatch thread.
        Object panel = RichTextIT.onEdt(() -> panelType.getConstructor(MTStore.class, List.class)
                .newInstance(store, store.getCurrentLanguages()));
        // getDeclaredMethod plus setAccessible reach the method even if it is not public.
        Method setActiveLanguage = panelType.getDeclaredMethod("setActiveLanguage", MTLanguage.class);
        setActiveLanguage.setAccessible(true);
        setActiveLanguage.invoke(panel, store.getCurrentLanguage());
        panelType.getMethod("setAttributeDataTypes", Collection.class).invoke(panel, List.of(text));
        // Both editors are offered and "Another editor" is listed first by name. The assertion
        // below checks that opening keeps the stored editor rather than selecting the first one
        // listed.
        panelType.getMethod("setAttributeEditors", Collection.class).invoke(panel, List.of(textField, other));
        RichTextIT.onEdt(() -> panelType.getMethod("setAttributeType", MTAttributeType.class, boolean.class)
                .invoke(panel, type, false));
        assertEquals(textField.getID(), type.getInputType());
        connection.close();
    }

    @Test
    void documentIsLinkedToModel() throws Exception {
        open();
        MTCompleteModel model = ModellingIT.processModel(store, "Order handling");

        // (3) A managed document of the built-in source, titled and saved as the document manager does.
        DocumentSource source = ModellingIT.service(DOCUMENTS, null);
        // getCreator is optional, and orElseThrow fails the test if the source offers no creator.
        DocumentSource.Creator creator = source.getCreator().orElseThrow();
        Document document = creator.create("Managed");
        MetaDataType.TextMetaDataType title = (MetaDataType.TextMetaDataType) source.getMetaDataTypes().stream()
                .filter(type -> type.getID().equals("mt.title")).findFirst().orElseThrow();
        // The returned document is kept, because that document is the one saved and read below.
        document = document.setMetaData(new MetaData.TextValue(title, "Order form"));
        assertTrue(creator.save(List.of(document)));
        // The repository UUID is read from the saved document's mt.uuid metadata and then used to
        // find the stored copy.
        String uuid = String.valueOf(document.getMetaData("mt.uuid").orElseThrow().getData());
        assertEquals("Order form", store.getCurrentRepository().findDocument(uuid).getTitle());

        // A document ID pairs the source's ID with the document's UUID in that source.
        model.connectDocument(new Document.DocumentID(source.getID(), uuid));
        model.save();
        // The model is reloaded from the workspace, so the check reads the saved link and not the
        // in-memory model.
        List<String> linked = store.getCurrentWorkspace().findModel(model.getUUID()).load().findConnectedDocuments()
                .stream().map(Document::getTitle).collect(Collectors.toList());
        assertEquals(List.of("Order form"), linked);
        connection.close();
    }

    @Test
    void documentTypeIsRenamedAndListedAfterSettingsChange() throws Exception {
        open();
        DocumentSource source = ModellingIT.service(DOCUMENTS, null);
        // Started with no stored settings, as the document manager starts it under the shell.
        source.initialize("");
        MetaDataType.OptionsMetaDataType docTypes = (MetaDataType.OptionsMetaDataType) source.getMetaDataTypes()
                .stream().filter(type -> type.getID().equals("mt.docTypes")).findFirst().orElseThrow();
        // Created and saved before the options are first read, so the type should already appear
        // as an option.
        MTDocumentType contract = documentType("Contract");
        MTDocument document = store.getCurrentRepository().createDocument(UUID.randomUUID().toString());
        document.setTitle("Supplier terms");
        document.setContent("https://example.com/supplier-terms");
        document.addDocumentType(contract);
        document.save();

        // (4) A type renamed in the options editor keeps its documents.
        InputDescriptor.OptionsDescriptor.Option option = RichTextIT.waitFor(() -> docTypes.getInputDescriptor()
                .orElseThrow().getOption(contract.getUUID()).orElse(null), "the type's option");
        option.setTitle("Agreement");
        // The descriptor's saver writes the renamed option. The document is then reloaded to see
        // the new type title through its header.
        docTypes.getInputDescriptor().orElseThrow().getSaver().accept(option);
        assertEquals(List.of("Agreement"), store.getCurrentRepository().findDocument(document.getUUID())
                .getDocumentTypes().stream().map(MTDocumentTypeHeader::getTitle).collect(Collectors.toList()));

        // (5) After the source's settings are applied, a type added later is offered and filtered by.
        source.update("");
        // The pause gives update time to take the source's lock. Entering the empty synchronized
        // block then waits until any holder of that lock releases it.
        Thread.sleep(1000);
        synchronized (source) {
            // the metadata is rebuilt under this lock
        }
        // Created only after update, so the assertions check that types added later show up both
        // as an option and as a filter key.
        String invoice = documentType("Invoice").getUUID();
        assertTrue(docTypes.getInputDescriptor().orElseThrow().getOption(invoice).isPresent(), "type option");
        DocumentFilterType byType = source.getFilterTypes().stream()
                .filter(type -> type.getID().equals("mt.filter.docTypes")).findFirst().orElseThrow();
        assertTrue(byType.createFilter().getAvailableKeys().stream()
                .anyMatch(key -> ((MTDocumentTypeHeader) key).getUUID().equals(invoice)), "type filter key");
        connection.close();
    }

    @Test
    void checkedLinkKeepsItsRootWhenSavedUnedited() throws Exception {
        open();
        DocumentSource source = ModellingIT.service(DOCUMENTS, null);
        source.initialize("");
        // The variable named docs holds the temporary folder's URI. The link's content refers to
        // it through ${docs}, and manual.pdf does not exist there.
        MTVariable root = store.getCurrentRepository().createVariable("mtDocumentRoot", "docs");
        root.setTitle("Documents");
        root.setValue(folder.toUri().toString());
        root.save();
        MTDocument link = store.getCurrentRepository().createDocument(UUID.randomUUID().toString());
        link.setTitle("Manual");
        link.setContent("${docs}manual.pdf");
        link.save();
        // Loads the stored link as a source document with all of the source's metadata types.
        List<Document> documents = source.getDocuments(List.of(link.getUUID()), source.getMetaDataTypes());

        // (6) Check links finds the missing file; saving with no edit leaves the link as stored.
        Class<?> type = source.getClass().getClassLoader().loadClass("se.pelrabex.mt.documents.actions.CheckLinksPanel");
        // Gives the panel an empty Optional for every document, and the two callbacks below ignore
        // their input.
        Function<Document, Optional<?>> noRootAction = document -> Optional.empty();
        Function<Boolean, Void> ignore = value -> null;
        Object panel = RichTextIT.onEdt(() -> type.getConstructor(MTStore.class, List.class, Function.class)
                .newInstance(store, documents, noRootAction));
        type.getMethod("setSetConfirmButtonEnabled", Function.class).invoke(panel, ignore);
        type.getMethod("setSetPopupHideable", Function.class).invoke(panel, ignore);
        RichTextIT.onEdt(() -> type.getMethod("scanDocuments").invoke(panel));
        // Waits on the event dispatch thread for the scan to finish, judged by isInputValid.
        RichTextIT.waitFor(() -> RichTextIT.onEdt(() -> type.getMethod("isInputValid").invoke(panel)), "the scan");
        RichTextIT.onEdt(() -> type.getMethod("save").invoke(panel));
        // The pause lets the save write before the document is read back.
        Thread.sleep(2000);
        // The content must still be the variable reference, not an expanded or rewritten path.
        assertEquals("${docs}manual.pdf", store.getCurrentRepository().findDocument(link.getUUID()).getContent());
        connection.close();
    }

    /** A saved document type with the title. */
    private MTDocumentType documentType(String title) throws Exception {
        // A random UUID keeps types distinct, and the title is set before save so it is stored.
        MTDocumentType type = store.getCurrentRepository().createDocumentType(UUID.randomUUID().toString());
        type.setTitle(title);
        type.save();
        return type;
    }

    @Test
    void sidebarOpensAndEditsDocumentsAfterRefresh() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // Shell variant, so the connection field is not set in this test.
        store = RichTextIT.openRepositoryWithShell(folder);
        RichTextIT.saveDocument("Order form", "<p>Fill in the <b>order</b></p>");
        MTDocument link = store.getCurrentRepository().createDocument(UUID.randomUUID().toString());
        link.setTitle("Supplier terms");
        link.setContent("https://example.com/supplier-terms");
        link.save();
        // The result is not kept. The factory is looked up before Edit is clicked.
        ModellingIT.service(EditorFactory.class.getName(), "se.pelrabex.mt.documenteditor.DocumentEditorFactory");
        Sidebar sidebar = ModellingIT.service(Sidebar.class.getName(),
                "se.pelrabex.mt.documentsidebar.DocumentSidebarComponent");
        // Clicked on the event dispatch thread and then polled, because the list fills after the
        // click returns.
        SwingUtilities.invokeAndWait(() -> button(sidebar, "Refresh").doClick());
        JTree tree = (JTree) RichTextIT.find(sidebar.getContent(), c -> c instanceof JTree);
        RichTextIT.waitFor(() -> RichTextIT.onEdt(() -> tree.getRowCount() == 2
                && tree.getPathForRow(0).getLastPathComponent() instanceof MTDocumentHeader
                && tree.getPathForRow(1).getLastPathComponent() instanceof MTDocumentHeader), "the list");

        // Open on the link hands its address to the desktop, which cannot browse here and names it.
        SwingUtilities.invokeAndWait(() -> {
            // The test relies on the link being listed as the second row and the managed document
            // as the first.
            tree.setSelectionRow(1);
            button(sidebar, "Open the document").doClick();
        });
        // Found among all windows, since the message is not part of the sidebar's content.
        JOptionPane message = (JOptionPane) RichTextIT.find(c -> c instanceof JOptionPane);
        assertTrue(String.valueOf(message.getMessage()).contains("https://example.com/supplier-terms"),
                String.valueOf(message.getMessage()));
        // The message window is disposed so later searches do not find it again.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());

        // Edit on the managed document opens the editor, titled with its title, and gives it its text.
        SwingUtilities.invokeAndWait(() -> {
            tree.setSelectionRow(0);
            button(sidebar, "Edit the document").doClick();
        });
        // Waits for a dialog titled with the document's title.
        RichTextIT.find(c -> c instanceof Dialog dialog && "Order form".equals(dialog.getTitle()));
        Component editor = RichTextIT.find(c -> c.getClass().getSimpleName().equals("EditPanel"));
        // The editor's classes are not visible here, so the model and its content are read through
        // reflection.
        Object model = editor.getClass().getMethod("getModel").invoke(editor);
        assertTrue(((String) model.getClass().getMethod("getContent").invoke(model)).contains("<b>order</b>"));
        RichTextIT.disposeWindows();
    }

    @Test
    void sidebarEditClickedTwiceOpensOneEditor() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        store = RichTextIT.openRepositoryWithShell(folder);
        RichTextIT.saveDocument("Order form", "<p>Fill in the order</p>");
        ModellingIT.service(EditorFactory.class.getName(), "se.pelrabex.mt.documenteditor.DocumentEditorFactory");
        Sidebar sidebar = ModellingIT.service(Sidebar.class.getName(),
                "se.pelrabex.mt.documentsidebar.DocumentSidebarComponent");
        SwingUtilities.invokeAndWait(() -> button(sidebar, "Refresh").doClick());
        JTree tree = (JTree) RichTextIT.find(sidebar.getContent(), c -> c instanceof JTree);
        RichTextIT.waitFor(() -> RichTextIT.onEdt(() -> tree.getRowCount() == 1
                && tree.getPathForRow(0).getLastPathComponent() instanceof MTDocumentHeader), "the list");

        // A second Edit before the editor has loaded opens no second editor on the same document.
        SwingUtilities.invokeAndWait(() -> {
            tree.setSelectionRow(0);
            button(sidebar, "Edit the document").doClick();
            // Both clicks run in one event dispatch task, so no other event runs between them.
            button(sidebar, "Edit the document").doClick();
        });
        RichTextIT.find(c -> c instanceof Dialog dialog && "Order form".equals(dialog.getTitle()));
        // The long pause gives any second editor time to appear before the windows are counted.
        Thread.sleep(8000);
        // Only displayable dialogs with the document's title are counted, so disposed windows are
        // not included.
        assertEquals(1L, (long) RichTextIT.onEdt(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w.isDisplayable() && w instanceof Dialog d && "Order form".equals(d.getTitle())).count()));
        RichTextIT.disposeWindows();
    }

    @Test
    void sidebarShowsTitleWithAngleBracketsAsWritten() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        store = RichTextIT.openRepositoryWithShell(folder);
        // The title includes angle brackets to test how the sidebar renders them.
        RichTextIT.saveDocument("Terms <draft>", "<p>Terms</p>");
        Sidebar sidebar = ModellingIT.service(Sidebar.class.getName(),
                "se.pelrabex.mt.documentsidebar.DocumentSidebarComponent");
        SwingUtilities.invokeAndWait(() -> button(sidebar, "Refresh").doClick());
        JTree tree = (JTree) RichTextIT.find(sidebar.getContent(), c -> c instanceof JTree);
        RichTextIT.waitFor(() -> RichTextIT.onEdt(() -> tree.getRowCount() == 1
                && tree.getPathForRow(0).getLastPathComponent() instanceof MTDocumentHeader), "the list");
        String shown = RichTextIT.onEdt(() -> {
            // Renders row 0 through the tree's own renderer, as when it is painted.
            JLabel label = (JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree,
                    tree.getPathForRow(0).getLastPathComponent(), false, false, true, 0, false);
            // The view is present only when the label holds HTML text, which the test relies on.
            // Its plain text shows what is displayed, so the assertion fails if the brackets are
            // read as a tag.
            View view = (View) label.getClientProperty(BasicHTML.propertyKey);
            return view.getDocument().getText(0, view.getDocument().getLength()).trim();
        });
        assertEquals("Terms <draft>", shown);
    }

    /** The sidebar's toolbar button with the tooltip. */
    private static AbstractButton button(Sidebar sidebar, String toolTip) {
        // Buttons have no text to match on, so they are found by their tooltip within the
        // sidebar's content.
        return (AbstractButton) RichTextIT.find(sidebar.getContent(),
                c -> c instanceof AbstractButton b && toolTip.equals(b.getToolTipText()));
    }

    private static MTAttributeFilterType filterType(String component) throws Exception {
        // Fetches a filter type by its implementation class name.
        return ModellingIT.service(MTAttributeFilterType.class.getName(), component);
    }

    /** The UUIDs of the symbols whose values pass the filter. */
    private List<String> filtered(MTAttributeFilter filter) throws Exception {
        // Queries every symbol in the current workspace. Result order is kept, and the callers
        // compare against one-element lists.
        return store.getCurrentWorkspace().createQuery().symbols().selectAll().withAttributeValues(filter).execute()
                .getIterator(MTSymbol.class).stream().map(symbol -> symbol.getUUID())
                .collect(Collectors.toList());
    }

    /** Starts the framework and opens a new local repository, with no activation. */
    private void open() throws Exception {
        // Opens a new repository in the temporary folder and keeps the connection so the test can
        // close it.
        connection = ModellingIT.openRepository(folder);
        store = ModellingIT.service(MTStore.class);
    }

    /** A saved symbol in the model with the values of the fields; its UUID. */
    private String addSymbol(MTCompleteModel model, SymbolType type, String title, Map<MTAttributeType, String> values)
            throws Exception {
        // The symbol is created from the type's first variant with a random UUID.
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(type.getVariants().get(0),
                UUID.randomUUID().toString());
        // The title is set in every current language, while the field values below are set only in
        // the current language.
        store.getCurrentLanguages().forEach(language -> symbol.setTitle(language, title));
        values.forEach((field, value) -> symbol.getAttribute(field).setData(store.getCurrentLanguage(), value));
        symbol.save();
        // Every symbol is placed at the same point, and the model is saved after each one is
        // added.
        model.addSymbol(symbol, new Point(40, 40)).save();
        return symbol.getUUID();
    }
}
