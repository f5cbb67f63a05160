/*
 * Builds the report section for one vertex by picking the field list configured for the vertex's
 * symbol type. A visitor then turns each field into child views appended to this section. The
 * constructor pairs the section with a VertexReportFieldVisitor that holds the vertex, its symbol,
 * the language and the helpers. Each accept call adds zero or more FieldSectionView,
 * HeadingSectionView or HeadingView entries, in the order the fields are listed. createOnNonEmpty
 * builds the section the same way but discards a section with at most one element.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.DOMFieldContent;
import se.pelrabex.extensions.publish.FieldContent;
import se.pelrabex.extensions.publish.ImageLinkFieldContent;
import se.pelrabex.extensions.publish.LinkFieldContent;
import se.pelrabex.extensions.publish.TableFieldContent;
import se.pelrabex.extensions.publish.TextFieldContent;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.mt.publish.report.AttributeHelper;
import se.pelrabex.mt.publish.report.generator.Content;
import se.pelrabex.mt.publish.report.generator.ModelContent;
import se.pelrabex.mt.publish.report.generator.PictureFactory;
import se.pelrabex.mt.publish.report.generator.SymbolSummary;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.fields.AllRelatedDocumentsField;
import se.pelrabex.mt.publish.report.settings.fields.BreaksDownField;
import se.pelrabex.mt.publish.report.settings.fields.DescriptionField;
import se.pelrabex.mt.publish.report.settings.fields.DocumentTitleField;
import se.pelrabex.mt.publish.report.settings.fields.DocumentsField;
import se.pelrabex.mt.publish.report.settings.fields.EndsWithField;
import se.pelrabex.mt.publish.report.settings.fields.ExtensionDocumentField;
import se.pelrabex.mt.publish.report.settings.fields.ExtensionImageField;
import se.pelrabex.mt.publish.report.settings.fields.LastModifiedByField;
import se.pelrabex.mt.publish.report.settings.fields.LastModifiedField;
import se.pelrabex.mt.publish.report.settings.fields.ListField;
import se.pelrabex.mt.publish.report.settings.fields.ModelContentsField;
import se.pelrabex.mt.publish.report.settings.fields.ModelCustomRelationField;
import se.pelrabex.mt.publish.report.settings.fields.ModelImageField;
import se.pelrabex.mt.publish.report.settings.fields.OwnerField;
import se.pelrabex.mt.publish.report.settings.fields.PageNumberField;
import se.pelrabex.mt.publish.report.settings.fields.PropertiesField;
import se.pelrabex.mt.publish.report.settings.fields.PublishedDateField;
import se.pelrabex.mt.publish.report.settings.fields.RelationsField;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;
import se.pelrabex.mt.publish.report.settings.fields.ReportFieldVisitor;
import se.pelrabex.mt.publish.report.settings.fields.ResponsibleForField;
import se.pelrabex.mt.publish.report.settings.fields.RevisionField;
import se.pelrabex.mt.publish.report.settings.fields.StartsWithField;
import se.pelrabex.mt.publish.report.settings.fields.StaticTextField;
import se.pelrabex.mt.publish.report.settings.fields.SymbolCustomRelationField;
import se.pelrabex.mt.publish.report.settings.fields.TitleField;
import se.pelrabex.mt.publish.report.settings.fields.TitleWithHeadingField;
import se.pelrabex.mt.publish.report.settings.fields.UsedInField;
import se.pelrabex.mt.publish.report.settings.fields.VertexExtensionField;
import se.pelrabex.mt.publish.report.settings.layout.InfoLayout;
import se.pelrabex.mt.publish.report.settings.layout.InfoLayouts;
import se.pelrabex.mt.publish.report.settings.layout.LayoutsPart;
import se.pelrabex.mt.publish.report.settings.layout.PageLayout;

public class VertexView extends SectionView {

    /**
     * A field visitor bound to one vertex and to the section it fills. It reads the vertex's
     * symbol and the content's language once at construction so the accept methods can use them
     * directly.
     */
    private static class VertexReportFieldVisitor implements ReportFieldVisitor {

	/**
	 * The section being built; accept methods append to it, so views appear in the order the
	 * fields are visited.
	 */
	private final SectionView view;

	private final MTCompleteSymbol symbol;

	private final MTCompleteVertex vertex;

	private final PictureFactory pf;

	private final Content content;

	private final ModelContent modelContent;

	private final MTLanguage lang;

	private final AttributeHelper attributeHelper;

	private final boolean showHeadingIcons;

	private final ReportSettings settings;

	private final PageLayout layout;

	public VertexReportFieldVisitor( final MTCompleteVertex vertex,
		final SectionView view, final boolean showHeadingIcons,
		final PictureFactory pf, final Content content,
		final ModelContent modelContent,
		final AttributeHelper attr, final ReportSettings settings ) {

	    super();
	    this.view = view;
	    this.vertex = vertex;
	    // The symbol is read once from the vertex, and the accept methods use this reference.
	    this.symbol = vertex.getSymbol();
	    this.content = content;
	    this.pf = pf;
	    this.modelContent = modelContent;
	    this.showHeadingIcons = showHeadingIcons;
	    // The report language comes from the content once and is used for titles and values
	    // throughout.
	    this.lang = content.getLanguage();
	    this.attributeHelper = attr;
	    this.settings = settings;
	    this.layout = settings.getPart( LayoutsPart.class ).getPageLayout();
	}

	@Override
	public void accept( final AllRelatedDocumentsField field ) throws Exception {
	}

	@Override
	public void accept( final BreaksDownField field ) throws Exception {
	    // If the symbol's only breakdown is the model this vertex sits in, nothing is added. For
	    // example, breakdowns {M} with vertex model M add nothing, while {M, N} add a section.
	    if ( symbol.getBreakdownUUIDs().size() == 1
		    && symbol.getBreakdownUUIDs().iterator().next()
			    .equals( vertex.getModel().getUUID() ) ) {
		return;
	    }
	    if ( !symbol.getBreakdownUUIDs().isEmpty() ) {
		final String id = String.format( "breakdowns-for-symbol-%s",
			symbol.getUUID() );
		view.addContent( new FieldSectionView( id, field,
			new BreakdownListView( symbol, pf, content,
				modelContent, settings ) ) );
	    }
	}

	@Override
	public void accept( final SymbolCustomRelationField field )
		throws Exception {
	    final MTList list = field.getSelectedRelation();
	    final List<MTSymbolHeader> listContent = content
		    .getListContent( list, symbol );
	    if ( !listContent.isEmpty() ) {
		// A random UUID keeps ids distinct when the same relation field is configured more than
		// once.
		final String id = String.format( "custom-relations-%s",
			UUID.randomUUID().toString() );
		// The heading text is the list's own title in the report language, and no icon is passed.
		view.addContent( new FieldSectionView( id, field, null,
			list.getTitle( lang ), pf,
			new SymbolListView( lang, pf, listContent, settings ) ) );
	    }
	}

	@Override
	public void accept( final DescriptionField field ) throws Exception {
	    // Keeps attributes whose data type resolves to a derived-information type even when they
	    // are empty, and otherwise only non-empty attributes. An attribute whose data type the
	    // helper cannot resolve falls back to the non-empty test.
	    for ( final MTAttribute attr : symbol
		    .getAttributes( attribute -> attributeHelper
			    .getDataType( attribute.getType().getDataType() )
			    // derived data types will always be true
			    .map( derivedDataType -> derivedDataType
				    .isDerivedInformation()
				    || !attribute.isEmpty() )
			    .orElse( !attribute.isEmpty() ) ) ) {
		// Only attributes of the field's configured description type get a section, one per
		// matching attribute. The id is built from both the attribute UUID and the symbol UUID.
		if ( attr.getType().equals( field.getDescriptionType() ) ) {
		    final String id = String.format(
			    "description-%s-for-symbol-%s", attr.getUUID(),
			    symbol.getUUID() );
		    URL icon = null;
		    if ( field.isShowIcons() ) {
			icon = attr.getType().getIconURL();
		    }
		    view.addContent( new FieldSectionView( id, field, icon,
			    attr.getType().getTitle( lang ), pf,
			    new AttributeView( attr, symbol.getUUID(), lang,
				    attributeHelper ) ) );
		}
	    }
	}

	@Override
	public void accept( final DocumentsField field ) throws Exception {
	    // Documents are fetched only when the symbol has connected IDs, so a symbol with none adds
	    // no section.
	    if ( !symbol.getConnectedDocumentIDs().isEmpty() ) {
		final String id = String.format( "documents-for-symbol-%s",
			symbol.getUUID() );
		final List<Document> documents = content
			.getDocuments( symbol.getConnectedDocumentIDs() );

		view.addContent( new FieldSectionView( id, field,
			new DocumentListView( lang, pf, documents, settings ) ) );
	    }
	}

	@Override
	public void accept( final EndsWithField field ) throws Exception {
	}

	@Override
	public void accept( final ExtensionDocumentField field ) throws Exception {
	}

	@Override
	public void accept( final ExtensionImageField field ) {
	}

	@Override
	public void accept( final ListField field ) throws Exception {
	    // An absent list adds nothing.
	    field.getSelectedList().ifPresent( list -> {
		// With locked revisions, the list is replaced by its locked versions before the view is
		// built; the initial-revisions flag is passed along.
		if ( content.isLockedRevisions() ) {
		    list = list.lockedVersions( content.isInitialRevisions() );
		}
		// As with custom relations, a random id keeps repeated list fields apart.
		final String id = String.format( "list-%s", UUID.randomUUID() );
		view.addContent( new FieldSectionView( id, field, new ListView(
			list, field.isFilterOnActiveModel(), vertex.getModel()
				.getID(),
			lang, content, settings, attributeHelper ) ) );
	    } );

	}

	@Override
	public void accept( final ModelContentsField field ) throws Exception {
	}

	@Override
	public void accept( final ModelImageField field ) throws Exception {
	}

	@Override
	public void accept( final UsedInField field ) throws Exception {
	    // Lists the models the symbol takes part in; a symbol used nowhere adds no section.
	    final List<MTModelHeader> participatesIn = modelContent
		    .getParticipatesIn( symbol );
	    if ( !participatesIn.isEmpty() ) {
		final String id = String.format(
			"participates-in-for-symbol-%s", symbol.getUUID() );
		view.addContent( new FieldSectionView( id, field,
			new ModelListView( participatesIn, lang, pf,
				settings ) ) );
	    }
	}

	@Override
	public void accept( final PropertiesField field ) throws Exception {
	}

	@Override
	public void accept( final PublishedDateField field ) throws Exception {
	}

	@Override
	public void accept( final RelationsField field ) throws Exception {
	    // The first pass, with the flag false, uses forward translations for headings, and the
	    // second pass, with true, uses reverse translations. As a result, all forward relation
	    // sections come before any reverse ones. Only edge types in the field's selection produce
	    // a section, one per type and direction.
	    for ( final EdgeType type : modelContent.getTypesConnected( symbol,
		    false ) ) {
		if ( field.getSelectedTypes().contains( type ) ) {
		    final Set<SymbolSummary> symbols = modelContent
			    .getRelationships( symbol, type, false );
		    final String id = String.format(
			    "relation-%s-for-symbol-%s", type.getID(),
			    symbol.getUUID() );
		    view.addContent( new HeadingSectionView( id,
			    field.getForwardTranslation( type ),
			    new SymbolListView( lang, pf, symbols, settings,
				    false ) ) );
		}
	    }

	    for ( final EdgeType type : modelContent.getTypesConnected( symbol,
		    true ) ) {
		if ( field.getSelectedTypes().contains( type ) ) {
		    final Set<SymbolSummary> symbols = modelContent
			    .getRelationships( symbol, type, true );
		    final String id = String.format(
			    "relation-%s-for-symbol-%s", type.getID(),
			    symbol.getUUID() );
		    view.addContent( new HeadingSectionView( id,
			    field.getReverseTranslation( type ),
			    new SymbolListView( lang, pf, symbols, settings,
				    false ) ) );
		}
	    }
	}

	@Override
	public void accept( final ResponsibleForField field ) throws Exception {
	}

	@Override
	public void accept( final RevisionField field ) throws Exception {
	    // The revision number is written as plain decimal text; for example, revision 3 becomes
	    // "3".
	    final String id = String.format( "revision-%s",
		    UUID.randomUUID().toString() );
	    view.addContent( new FieldSectionView( id, field,
		    new BlockView( new TextView(
			    Integer.toString( symbol.getRevision().getRevision() ) ) ) ) );
	}

	@Override
	public void accept( final StartsWithField field ) throws Exception {
	}

	@Override
	public void accept( final StaticTextField field ) throws Exception {
	    final String id = String.format( "static-text-%s",
		    UUID.randomUUID().toString() );
	    // Null or whitespace-only text still adds the field's section, just without a text block.
	    if ( field.getContent() != null
		    && !field.getContent().trim().isEmpty() ) {
		view.addContent( new FieldSectionView( id, field,
			new BlockView( new TextView( field.getContent() ) ) ) );
	    }
	    else {
		view.addContent( new FieldSectionView( id, field ) );
	    }
	}

	@Override
	public void accept( final TitleField field ) throws Exception {
	    // With heading icons on, the heading also gets the symbol's variant and the picture
	    // factory. In both cases the text comes from getTitle.
	    if ( showHeadingIcons ) {
		view.addContent( new HeadingView(
			getTitle( symbol, lang, settings ), symbol.getVariant(),
			pf ) );
	    }
	    else {
		view.addContent( new HeadingView(
			getTitle( symbol, lang, settings ) ) );
	    }
	}

	@Override
	public void accept( final VertexExtensionField field ) throws Exception {
	    // Collects one view per provider item the code can render; unknown content IDs are skipped
	    // and null views are dropped.
	    final List<IView> subcontent = new ArrayList<>();
	    final VertexFieldProvider provider = field.getProvider();
	    // The loop variable shadows the content field, and the local view below shadows the view
	    // field. Inside the loop these names mean the provider item and its built view; after the
	    // loop, view is the section again.
	    for ( final FieldContent content : provider.getContent( vertex ) ) {
		IView view = null;
		// Each content ID selects the matching cast, so an item whose ID does not match its actual
		// class throws ClassCastException here.
		switch ( content.getContentID() ) {
		case "dom-manipulator":
		    view = getExtensionView( (DOMFieldContent) content );
		    if ( view != null ) {
			subcontent.add( view );
		    }
		    break;
		case "image-link":
		    view = getExtensionView( (ImageLinkFieldContent) content );
		    if ( view != null ) {
			subcontent.add( view );
		    }
		    break;
		case "link":
		    view = getExtensionView( (LinkFieldContent) content );
		    if ( view != null ) {
			subcontent.add( view );
		    }
		    break;
		case "table":
		    view = getExtensionView( (TableFieldContent) content );
		    if ( view != null ) {
			subcontent.add( view );
		    }
		    break;
		case "text":
		    view = getExtensionView( (TextFieldContent) content );
		    if ( view != null ) {
			subcontent.add( view );
		    }
		    break;
		}
	    }
	    // The section is added even when no item produced a view; in that case it gets an empty
	    // array.
	    final IView[] subcontentAsArray = subcontent
		    .toArray( new IView[subcontent.size()] );
	    final String id = String.format(
		    "vertex-extension-field-for-symbol-%s", symbol.getUUID() );
	    view.addContent( new FieldSectionView( id, field,
		    subcontentAsArray ) );

	}

	private IView getExtensionView( final DOMFieldContent c ) {
	    return null;
	}

	private IView getExtensionView( final ImageLinkFieldContent c ) {
	    return null;
	}

	private IView getExtensionView( final LinkFieldContent c ) {
	    return null;
	}

	private IView getExtensionView( final TableFieldContent c ) {
	    // A table with zero rows or zero columns yields null, so the caller drops it.
	    if ( c.getRowCount() > 0 && c.getColumnCount() > 0 ) {
		// Striping is on and the header is row 0, so the first data row is striped, the second is
		// not, and so on. For example, 2 rows by 3 columns gives three rows of three cells each,
		// striped as no, yes, no.
		final TableView tbl = new TableView( true );
		// Only header cells get this bold style; value cells have no style.
		Map<String, String> headerStyle = new HashMap<>();
		headerStyle.put( "font-weight", "bold" );
		TableRowView row = new TableRowView();
		for ( int i = 0; i < c.getColumnCount(); i++ ) {
		    TableCellView cell = new TableCellView();
		    // Header cell i shows column i's title in the report language.
		    cell.addContent( new BlockView( new TextView( c
			    .getColumnTitle( this.lang, i ),
			    headerStyle ) ) );
		    row.addCell( cell );
		}
		tbl.addRow( row );
		for ( int i = 0; i < c.getRowCount(); i++ ) {
		    row = new TableRowView();
		    // The row is added before its cells, which works because striping depends only on the
		    // row's position.
		    tbl.addRow( row );
		    for ( int n = 0; n < c.getColumnCount(); n++ ) {
			TableCellView cell = new TableCellView();
			// Cell (i, n) shows the value at data row i and column n in the report language.
			cell.addContent( new BlockView( new TextView( c
				.getValueAt( this.lang, i, n ) ) ) );

			row.addCell( cell );
		    }
		}
		return tbl;
	    }
	    return null;
	}

	private IView getExtensionView( final TextFieldContent c ) {
	    // Blank text returns null so the caller skips it.
	    final String content = c.getContent( lang );
	    if ( content.trim().isEmpty() ) {
		return null;
	    }
	    // Non-blank text is kept as given, without trimming, and wrapped in a block.
	    return new BlockView( new TextView( content ) );
	}

	/**
	 * The parameters shadow the fields of the same names. When the functions layout uses object
	 * prefixes and the prefix is not blank, the trimmed prefix and a space go before the title.
	 * For example, prefix " A1 " and title "Order" give "A1 Order"; otherwise the title alone is
	 * returned.
	 */
	private String getTitle( final MTSymbolHeader symbol,
		final MTLanguage lang, final ReportSettings settings ) {
	    if ( settings.getPart( LayoutsPart.class ).getFunctionsLayout()
		    .isUseObjectPrefix() ) {
		final String prefix = symbol.getPrefix();
		if ( prefix != null && !prefix.trim().isEmpty() ) {
		    return prefix.trim() + " " + symbol.getTitle( lang );
		}
	    }
	    return symbol.getTitle( lang );
	}

	@Override
	public void accept( final LastModifiedField field ) throws Exception {

	}

	@Override
	public void accept( final LastModifiedByField field ) throws Exception {

	}

	@Override
	public void accept( final OwnerField field ) throws Exception {
	}

	@Override
	public void accept( final PageNumberField field ) throws Exception {
	}

	@Override
	public void accept( final DocumentTitleField field ) throws Exception {
	}

	@Override
	public void accept( final ModelCustomRelationField field )
		throws Exception {
	}

	@Override
	public void accept( final TitleWithHeadingField field ) throws Exception {
	}
    }

    private static class EmptyFieldVisitor implements ReportFieldVisitor {

	private boolean empty = true;

	public boolean isEmpty() {
	    return empty;
	}

	@Override
	public void accept( final AllRelatedDocumentsField field ) throws Exception {
	}

	@Override
	public void accept( final BreaksDownField field ) {
	}

	@Override
	public void accept( final DescriptionField field ) {
	}

	@Override
	public void accept( final DocumentsField field ) throws Exception {
	}

	@Override
	public void accept( final EndsWithField field ) throws Exception {
	}

	@Override
	public void accept( final ExtensionDocumentField field ) throws Exception {
	}

	@Override
	public void accept( final ExtensionImageField field ) {
	}

	@Override
	public void accept( final ListField field ) throws Exception {
	}

	@Override
	public void accept( final ModelContentsField field ) throws Exception {
	}

	@Override
	public void accept( final ModelImageField field ) throws Exception {
	}

	@Override
	public void accept( final UsedInField field ) throws Exception {
	}

	@Override
	public void accept( final PropertiesField field ) throws Exception {
	}

	@Override
	public void accept( final PublishedDateField field ) throws Exception {
	}

	@Override
	public void accept( final RelationsField field ) throws Exception {
	}

	@Override
	public void accept( final ResponsibleForField field ) throws Exception {
	}

	@Override
	public void accept( final RevisionField field ) throws Exception {
	}

	@Override
	public void accept( final StartsWithField field ) throws Exception {
	}

	@Override
	public void accept( final StaticTextField field ) throws Exception {
	}

	@Override
	public void accept( final TitleField field ) throws Exception {
	}

	@Override
	public void accept( final VertexExtensionField field ) throws Exception {
	}

	@Override
	public void accept( final LastModifiedField field ) throws Exception {
	}

	@Override
	public void accept( final LastModifiedByField field ) throws Exception {
	}

	@Override
	public void accept( final OwnerField field ) throws Exception {
	}

	@Override
	public void accept( final PageNumberField field ) throws Exception {
	}

	@Override
	public void accept( final DocumentTitleField field ) throws Exception {
	}

	@Override
	public void accept( final ModelCustomRelationField field )
		throws Exception {
	}

	@Override
	public void accept( final SymbolCustomRelationField field )
		throws Exception {
	}

	@Override
	public void accept( final TitleWithHeadingField field ) throws Exception {
	}
    }

    /**
     * Returns null unless the built view holds more than one content element.
     */
    public static VertexView createOnNonEmpty( final MTCompleteVertex vertex,
	    final boolean showHeadingIcons, final InfoLayouts symbolLayouts,
	    final PictureFactory pf, final Content content,
	    final ModelContent modelContent, final AttributeHelper attr,
	    final ReportSettings settings )
	    throws Exception {

	// Construction runs every field visit, so the section is complete before its size is checked.
	// A section holding a single element, such as only the heading from a TitleField, yields null.
	final VertexView view = new VertexView( vertex, showHeadingIcons,
		symbolLayouts, pf, content, modelContent, attr, settings );
	return view.size() > 1 ? view : null;
    }

    public VertexView( final MTCompleteVertex vertex,
	    final boolean showHeadingIcons, final InfoLayouts symbolLayouts,
	    final PictureFactory pf, final Content content,
	    final ModelContent modelContent,
	    final AttributeHelper attr, final ReportSettings settings )
	    throws Exception {

	super();

	final VertexReportFieldVisitor visitor = new VertexReportFieldVisitor(
		vertex, this, showHeadingIcons, pf, content, modelContent,
		attr, settings );

	// Fields are visited in list order, which fixes the order of the section's children.
	for ( final ReportField field : getFields( symbolLayouts,
		vertex.getSymbol() ) ) {
	    field.visit( visitor );
	}
    }

    /**
     * A layout whose type equals the symbol's type ID wins at once. Otherwise the content of the
     * last "ANY" layout seen is used, and with neither the result is an empty list. A match
     * returns even if an "ANY" layout follows it, so order only matters among several "ANY"
     * layouts.
     */
    private static List<ReportField> getFields(
	    final InfoLayouts symbolLayouts, final MTCompleteSymbol symbol ) {
	// Stays the immutable empty list unless an "ANY" layout is found; callers here only iterate
	// it.
	List<ReportField> any = Collections.emptyList();
	for ( final InfoLayout layout : symbolLayouts.getLayouts() ) {
	    final String typeID = layout.getType();
	    // The "ANY" check comes first, so a layout of that type is never treated as a type match
	    // and scanning goes on.
	    if ( "ANY".equals( typeID ) ) {
		any = layout.getPanelLayout().getContent();
	    }
	    else if ( layout.getType().equals( symbol.getTypeID() ) ) {
		return layout.getPanelLayout().getContent();
	    }
	}
	return any;
    }
}
