/*
 * Marks matrix cells where a document header meets a symbol or model header that the document is
 * connected to. The factory picks the icon and loads one connection collection up front, covering
 * every model and symbol found in both axis lists. Each createCell call then only looks up that
 * collection.
 */
package se.pelrabex.mt.backend.ejb.beans.matrices.relations;

import java.util.Optional;

import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.matrices.MtbMatrixRelationDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultDto;
import se.pelrabex.mt.backend.dto.query.MtbQueryType;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixBean;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixCellIconTracker;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixHeader;

class ConnectedToCellFactory implements MatrixCellFactory
{
   private final int icon;
   private final MatrixBean.UsedDocumentsCollection connections;

   public static MatrixCellFactory createFactory(MtbListResultDto xList, MtbListResultDto yList,
         MtbMatrixRelationDto relation, MatrixBean matrixBean, SearchSpace searchSpace,
         MatrixCellIconTracker icons)
   {
      // The fixed check icon is used unless the relation asks for a custom icon, in which case the
      // relation's icon URL is registered with the tracker instead.
      final int icon = relation.isDefaultIcon() ? icons.getIcon("icon:t16/check.png")
            : icons.getCustomIcon(relation.getIconURLByLanguage());
      final MatrixBean.UsedDocumentsCollection connections = matrixBean.getUsedDocuments(searchSpace,
            ListFilters.findAllModels(xList, yList), ListFilters.findAllSymbols(xList, yList));

      return new ConnectedToCellFactory(icon, connections);
   }

   private ConnectedToCellFactory(int icon, MatrixBean.UsedDocumentsCollection connections)
   {
      this.icon = icon;
      this.connections = connections;
   }

   @Override
   public Integer createCell(Optional<MatrixHeader> rowGroup, MatrixHeader row, Optional<MatrixHeader> colGroup,
         MatrixHeader col)

   {
      // A null result leaves the cell empty; otherwise the cell holds the tracker's icon id.
      return usedIn(row, col) ? icon : null;
   }

   private boolean usedIn(MatrixHeader row, MatrixHeader col)
   {
      // The row is tested first. So when both headers are documents, the column is the
      // counterpart, and since it is neither symbol nor model the result is false.
      if (row.getType() == MtbQueryType.DOCUMENT)
      {
         return usedIn(row.getDocumentId(), col);
      }

      if (col.getType() == MtbQueryType.DOCUMENT)
      {
         return usedIn(col.getDocumentId(), row);
      }

      return false;
   }

   private boolean usedIn(MtbDocumentIdDto docId, MatrixHeader header)
   {
      return switch (header.getType())
      {
         case SYMBOL -> this.connections.isDocumentConnectedToSymbol(docId, header.getUuid());
         case MODEL -> this.connections.isDocumentConnectedToModel(docId, header.getUuid());

         // Any counterpart that is not a symbol or model, such as another document, is never
         // treated as connected.
         default -> false;
      };
   }

}
