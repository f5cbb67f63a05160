/*
 * Marks cells between two symbols that are joined, in either direction, by an edge of the
 * relation's edge type. Only symbol-by-symbol matrices get a factory. All edges of that type among
 * the listed symbols are loaded once, along with whether either axis is grouped and whether
 * grouping filters by model. createCell rejects cells whose row and column groups differ and, when
 * filtering by model, restricts the lookup to the group's model.
 */
package se.pelrabex.mt.backend.ejb.beans.matrices.relations;

import java.util.Optional;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.matrices.MtbMatrixDto;
import se.pelrabex.mt.backend.dto.matrices.MtbMatrixRelationDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultDto;
import se.pelrabex.mt.backend.dto.query.MtbQueryType;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixBean;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixCellIconTracker;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixHeader;

class RelationsCellFactory implements MatrixCellFactory
{
   private final MatrixBean.RelationsCollection relationsInAllIncludedModels;

   private final int icon;
   /**
    * When true, an edge counts only if it lies in the model identified by the cell's group header.
    */
   private final boolean filterModel;
   private final boolean grouped;

   public static MatrixCellFactory createFactory(MtbMatrixDto matrix, MtbListResultDto xList, MtbListResultDto yList,
         MtbMatrixRelationDto relation, MatrixBean matrixBean, SearchSpace searchSpace,
         MatrixCellIconTracker icons)
   {
      // If either axis is not a symbol list, the result is null rather than a factory.
      if (xList.getResultType() != MtbQueryType.SYMBOL || yList.getResultType() != MtbQueryType.SYMBOL)
      {
         return null;
      }

      // The default icon depends on the edge type, unlike the fixed check icon used by the other
      // factories.
      final int icon = relation.isDefaultIcon() ? icons.getEdgeIcon(relation.getEdgeType())
            : icons.getCustomIcon(relation.getIconURLByLanguage());

      final MatrixBean.RelationsCollection relationsInAllIncludedModels = matrixBean.getObjectsWithRelation(
            searchSpace, relation.getEdgeType(), ListFilters.findAllSymbols(xList, yList));

      final boolean grouped = matrix.getXQueryGrouping()
            .getValue() != MtbMatrixDto.MtbMatrixGrouping.NONE || matrix.getYQueryGrouping()
                  .getValue() != MtbMatrixDto.MtbMatrixGrouping.NONE;

      // Model filtering is on if either axis uses FILTER_BY_MODEL.
      final boolean filterByModel = matrix.getXQueryGrouping()
            .getValue() == MtbMatrixDto.MtbMatrixGrouping.FILTER_BY_MODEL
            || matrix.getYQueryGrouping().getValue() == MtbMatrixDto.MtbMatrixGrouping.FILTER_BY_MODEL;
      // The argument order is grouped then filterByModel, matching the constructor's grouped and
      // filterModel parameters.
      return new RelationsCellFactory(icon, relationsInAllIncludedModels, grouped, filterByModel);
   }

   private RelationsCellFactory(int icon, MatrixBean.RelationsCollection relationsInAllIncludedModels, boolean grouped,
         boolean filterModel)
   {
      this.relationsInAllIncludedModels = relationsInAllIncludedModels;
      this.icon = icon;
      this.filterModel = filterModel;
      this.grouped = grouped;
   }

   @Override
   public Integer createCell(Optional<MatrixHeader> rowGroup, MatrixHeader row, Optional<MatrixHeader> colGroup,
         MatrixHeader col)

   {
      // Cells whose headers are not both symbols stay empty, even in a symbol matrix.
      if (row.getType() != MtbQueryType.SYMBOL || col.getType() != MtbQueryType.SYMBOL)
      {
         return null;
      }

      UUID rowObjectUUID = row.getUuid();
      UUID colObjectUUID = col.getUuid();

      // When both axes have groups, only cells whose row and column share a group are marked. For
      // example, a symbol pair with model A on the rows and model B on the columns stays empty.
      if (rowGroup.isPresent() && colGroup.isPresent())
      {
         final UUID rowGroupUuid = rowGroup.get().getUuid();
         final UUID colGroupUuid = colGroup.get().getUuid();

         if (!rowGroupUuid.equals(colGroupUuid))
         {
            return null;
         }
      }

      if (filterModel)
      {
         // The row group wins; the column group is used only when there is no row group. With
         // neither, the model is null and the lookup decides how a null model behaves.
         UUID modelUUID = rowGroup.or(() -> colGroup)
               .map(MatrixHeader::getUuid)
               .orElse(null);

         // Both directions are tested, so an edge from a to b marks both cell (a,b) and cell
         // (b,a).
         boolean contains = relationsInAllIncludedModels.containsRelationBetween(rowObjectUUID, colObjectUUID,
               modelUUID) || relationsInAllIncludedModels.containsRelationBetween(colObjectUUID, rowObjectUUID,
                     modelUUID);
         return contains ? this.icon : null;

      }
      else
      {
         // Without model filtering, an edge found in any loaded model counts.
         boolean contains = relationsInAllIncludedModels.containsRelationBetween(rowObjectUUID, colObjectUUID)
               || relationsInAllIncludedModels.containsRelationBetween(colObjectUUID, rowObjectUUID);

         return contains ? this.icon : null;
      }
   }

}
