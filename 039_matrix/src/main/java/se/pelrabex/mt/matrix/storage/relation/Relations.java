/*
 * Marks matrix cells whose row and column symbols are linked by one fixed edge type. addResult
 * gathers the symbol IDs shown in a batch of cells and asks the native store for relations of that
 * type among them. It then attaches itself to each symbol-by-symbol cell whose pair is related in
 * either direction. When either grouping is FILTER_BY_MODEL, whole relation holders that carry the
 * cell's model UUID are compared; otherwise only the endpoints are compared. The same edge type
 * also drives the name, the icon and the validation result.
 */
package se.pelrabex.mt.matrix.storage.relation;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.mt.matrix.model.MatrixCell;
import se.pelrabex.mt.matrix.model.RelationHolder;
import se.pelrabex.mt.matrix.service.NativeMatrixStore;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class Relations extends Relation {

  private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n" );

  private final EdgeType relation;
  private final NativeMatrixStore nativeStore;

  public Relations(final EdgeType aRelation,
                   final boolean defaultIcon,
                   final Map<MTLanguage, String> iconURLByLanguage,
                   NativeMatrixStore aNativeStore) {
    super(RelationType.RELATIONS, defaultIcon, iconURLByLanguage );
    relation = aRelation;
    nativeStore = aNativeStore;
  }

  @Override public String getName(){
    return relation != null ? relation.getName()
                            : "<NULL>";
  }

  @Override public Icon getDefaultIcon() {
    // The icon URL is the edge type's ID appended to "icon:edge/16/"; an ID of 7 gives
    // "icon:edge/16/7".
    return new HiDpiIcon(URLS.createURL( "icon:edge/16/" + relation.getID() ) );
  }

  public EdgeType getRelation(){
    return relation;
  }

  /**
   * Only symbol headers contribute an ID, so model headers and other row or column objects are
   * skipped; the set absorbs symbols that appear in many cells.
   */
  private static void addIfSymbol( Object obj, Set<Long> symbolIDs ) {
    if( obj instanceof MTSymbolHeader sym ) {
      long id = sym.getID();
      symbolIDs.add( id );
    }
  }

  @Override public void addResult( final List<MatrixCell> cells,
                                   final String xGrouping,
                                   final String yGrouping ) throws InterruptedException {
    Set<Long> usedSymbolIDs = new HashSet<>();
    cells.forEach( c -> {
      addIfSymbol( c.getRow(),    usedSymbolIDs );
      addIfSymbol( c.getColumn(), usedSymbolIDs );
    } );

    Set<RelationHolder> relations = nativeStore.findRelations( usedSymbolIDs, relation.getID() );
    // Keeps only relations whose both ends are shown in this batch, since a relation that reaches
    // a symbol outside the batch can never match a cell.
    Set<RelationHolder> relevantRelations = relations.stream()
                                                     .filter( e -> usedSymbolIDs.contains( e.getFrom() ) && usedSymbolIDs.contains( e.getTo() ) )
                                                     .collect( Collectors.toSet() );
    boolean filterByModel = "FILTER_BY_MODEL".equals( xGrouping ) || "FILTER_BY_MODEL".equals( yGrouping );

    // These carry over from cell to cell: a cell whose row or column is a model header replaces
    // the group, and later symbol cells use the last ones seen.
    MTModelHeader columnHeaderGroup = null;
    MTModelHeader rowHeaderGroup = null;
    for ( MatrixCell c : cells ) {
      if( c.getColumn() instanceof MTModelHeader columnModel ) columnHeaderGroup = columnModel;
      if( c.getRow()    instanceof MTModelHeader rowModel    ) rowHeaderGroup = rowModel;

      // A cell where row and column fall under two different model headers is skipped; for
      // example, row group A with column group B gets no relation.
      if( rowHeaderGroup != null && columnHeaderGroup != null && !columnHeaderGroup.equals( rowHeaderGroup ) ) {
        continue;
      }
      // The row group wins, but when both are set they are equal here, so the choice only matters
      // when one axis is grouped.
      MTModelHeader headerGroup = rowHeaderGroup != null ? rowHeaderGroup : columnHeaderGroup;

      if( c.getRow() instanceof MTSymbolHeader y && c.getColumn() instanceof MTSymbolHeader x ) {
        String modelUUID = (headerGroup == null) ? null : headerGroup.getUUID();

        // The column symbol is the source of forward and the row symbol is its target; backward
        // swaps them, so a relation in either direction marks the cell.
        RelationHolder forward = new RelationHolder( x, y, modelUUID );
        RelationHolder backward = new RelationHolder( y, x, modelUUID );

        boolean result = relevantRelations.stream()
                                          .anyMatch( relation -> {
                                            // In this mode RelationHolder.equals compares the
                                            // whole holder, including the model UUID built above;
                                            // the other branch compares only from and to, so it
                                            // ignores the model.
                                            if( filterByModel ) {
                                              return relation.equals( forward ) || relation.equals( backward );
                                            } else {
                                              return (relation.getFrom() == forward.getFrom() && relation.getTo() == forward.getTo())
                                                     || (relation.getFrom() == backward.getFrom() && relation.getTo() == backward.getTo());
                                            }
                                          } );

        if( result ) {
          c.addRelation( this );
        }
      }
    }
  }

  @Override public Optional<String> validate() {
    if( relation != null ){
      return Optional.empty();
    }
    // The bundle pattern is formatted with getName, which yields "<NULL>" here because the edge
    // type is missing.
    return Optional.of( String.format( langBundle.getString( "Relations.relationValidation" ), getName() ) );
  }
}
