/*
 * Marks cells whose row and column objects share a relation from the relation's custom list. The
 * factory fetches one custom relation collection for that list, limited to the models and symbols
 * of both axes. From the collection's relation type it derives which header types may meet.
 * createCell looks up a pair only when both headers have an allowed type.
 */
package se.pelrabex.mt.backend.ejb.beans.matrices.relations;

import java.util.Optional;
import java.util.Set;

import se.pelrabex.mt.backend.dto.matrices.MtbMatrixRelationDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultDto;
import se.pelrabex.mt.backend.dto.query.MtbQueryType;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixBean;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixCellIconTracker;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixHeader;
import se.pelrabex.mt.backend.ejb.beans.relations.RelationBean;

class CustomRelationsCellFactory implements MatrixCellFactory
{

   private final MatrixBean.CustomRelationCollection customRelations;

   private final int icon;
   private final Set<MtbQueryType> allowedTypes;

   public static MatrixCellFactory createFactory(MtbListResultDto xList, MtbListResultDto yList,
         MtbMatrixRelationDto relation, MatrixBean matrixBean, SearchSpace searchSpace,
         MatrixCellIconTracker icons)
   {
      final MatrixBean.CustomRelationCollection customRelations = matrixBean.getCustomRelations(relation.getList(),
            searchSpace, ListFilters.findAllModels(xList, yList), ListFilters.findAllSymbols(xList, yList));

      final int icon = relation.isDefaultIcon() ? icons.getIcon("icon:t16/check.png") : icons.getCustomIcon(
            relation.getIconURLByLanguage());

      return new CustomRelationsCellFactory(customRelations, icon);
   }

   public CustomRelationsCellFactory(MatrixBean.CustomRelationCollection customRelations, int icon)
   {
      this.customRelations = customRelations;
      this.icon = icon;
      // The allowed types are read from the collection, so this must run after customRelations is
      // assigned.
      this.allowedTypes = getAllowedTypes(customRelations.getCustomRelationType());
   }

   private static Set<MtbQueryType> getAllowedTypes(RelationBean.RelationResultType customRelationType)
   {
      return switch (customRelationType)
      {
         case SYMBOL -> Set.of(MtbQueryType.SYMBOL);
         // Model relations also admit symbol headers, so a model can be matched against a symbol,
         // or a symbol against a symbol.
         case MODEL -> Set.of(MtbQueryType.MODEL, MtbQueryType.SYMBOL);
         case DOCUMENT -> Set.of(MtbQueryType.DOCUMENT);
         // An empty set means no cell is ever marked for an uncompilable relation type.
         case UNCOMPILABLE -> Set.of();
      };

   }

   public Integer createCell(Optional<MatrixHeader> rowGroup, MatrixHeader row, Optional<MatrixHeader> colGroup,
         MatrixHeader col)
   {
      // Example: for a DOCUMENT relation, a document row against a symbol column fails this check
      // and returns null without any lookup.
      if (allowedTypes.contains(row.getType()) && allowedTypes.contains(col.getType()))
      {
         // Only the row-to-column order is queried here, whereas RelationsCellFactory tests both
         // orders.
         return this.customRelations.hasRelation(row.getUuid(), col.getUuid()) ? this.icon : null;
      }
      return null;
   }

}
