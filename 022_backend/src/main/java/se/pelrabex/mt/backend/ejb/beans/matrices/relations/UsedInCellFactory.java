/*
 * Marks cells where a symbol header meets a model header and the symbol participates in that
 * model. Participation data is loaded once for all symbols in both axis lists. createCell sorts
 * the pair into model and symbol, whichever axis each came from, and looks it up.
 */
package se.pelrabex.mt.backend.ejb.beans.matrices.relations;

import java.util.Optional;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.matrices.MtbMatrixRelationDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultDto;
import se.pelrabex.mt.backend.dto.query.MtbQueryType;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixBean;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixCellIconTracker;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixHeader;

class UsedInCellFactory implements MatrixCellFactory
{
   private final int icon;
   private final MatrixBean.UsedInCollection participatesIn;

   public static MatrixCellFactory createFactory(MtbListResultDto xList, MtbListResultDto yList,
         MtbMatrixRelationDto relation, MatrixBean matrixBean, SearchSpace searchSpace,
         MatrixCellIconTracker icons)
   {
      // Only the symbol set is passed; the models are not narrowed here.
      final MatrixBean.UsedInCollection participatesIn = matrixBean.getUsedIn(searchSpace,
            ListFilters.findAllSymbols(xList, yList));

      final int icon = relation.isDefaultIcon() ? icons.getIcon("icon:t16/check.png")
            : icons.getCustomIcon(relation.getIconURLByLanguage());

      return new UsedInCellFactory(participatesIn, icon);
   }

   public UsedInCellFactory(MatrixBean.UsedInCollection allIncludedModels, int icon)
   {
      this.participatesIn = allIncludedModels;
      this.icon = icon;
   }

   @Override
   public Integer createCell(Optional<MatrixHeader> rowGroup, MatrixHeader row, Optional<MatrixHeader> colGroup,
         MatrixHeader col)

   {
      final Intersection intersection = getIntersection(row, col);

      // Any pair other than one symbol and one model, such as two symbols, gives an empty cell.
      if (intersection == null)
      {
         return null;
      }

      return participatesIn.isSymbolInModel(intersection.symbol(), intersection.model()) ? this.icon : null;
   }

   private Intersection getIntersection(MatrixHeader row, MatrixHeader col)
   {
      if (row.getType() == MtbQueryType.SYMBOL && col.getType() == MtbQueryType.MODEL)
      {
         // Intersection takes the model first, so the column UUID leads here and the row UUID
         // leads in the branch below.
         return new Intersection(col.getUuid(), row.getUuid());
      }
      else if (row.getType() == MtbQueryType.MODEL && col.getType() == MtbQueryType.SYMBOL)
      {
         return new Intersection(row.getUuid(), col.getUuid());
      }

      return null;
   }

   /**
    * Holds one cell's model and symbol UUIDs regardless of which axis each came from.
    */
   private static record Intersection(UUID model, UUID symbol)
   {
   }

}
