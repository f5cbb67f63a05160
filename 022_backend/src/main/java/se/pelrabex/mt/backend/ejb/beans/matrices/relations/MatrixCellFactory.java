/*
 * Defines the per-cell callback that turns a row and column header pair, with optional group
 * headers, into an icon id or null. It also picks the implementation for a matrix relation by the
 * relation's type. Data for the whole matrix is loaded once when a factory is built, so each
 * createCell call only does lookups.
 */
package se.pelrabex.mt.backend.ejb.beans.matrices.relations;

import java.util.Optional;

import se.pelrabex.mt.backend.dto.matrices.MtbMatrixDto;
import se.pelrabex.mt.backend.dto.matrices.MtbMatrixRelationDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultDto;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixBean;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixCellIconTracker;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixHeader;

public interface MatrixCellFactory
{
   /**
    * Returns the tracker's icon id to draw in the cell, or null to leave it empty.
    */
   Integer createCell(Optional<MatrixHeader> rowGroup, MatrixHeader row, Optional<MatrixHeader> colGroup,
         MatrixHeader col);

   static MatrixCellFactory createCellFactory(MtbMatrixDto matrix, MtbListResultDto xList, MtbListResultDto yList,
         MtbMatrixRelationDto relation, MatrixBean matrixBean, SearchSpace searchSpace, MatrixCellIconTracker icons)
   {
      // The switch has no default, so a new relation type will not compile until it is mapped
      // here. Approver, reviewer and maintainer relations get no marks.
      return switch (relation.getType())
      {
         case APPROVER, REVIEWER, MAINTAINER -> EmptyCellFactory.createFactory();
         case CONNECTED_TO ->
            ConnectedToCellFactory.createFactory(xList, yList, relation, matrixBean, searchSpace, icons);
         case CUSTOM_RELATIONS ->
            CustomRelationsCellFactory.createFactory(xList, yList, relation, matrixBean, searchSpace, icons);
         case PARTICIPATES_IN ->
            UsedInCellFactory.createFactory(xList, yList, relation, matrixBean, searchSpace, icons);
         // This factory returns null unless both lists are symbol lists, so callers must handle a
         // null factory.
         case RELATIONS ->
            RelationsCellFactory.createFactory(matrix, xList, yList, relation, matrixBean, searchSpace, icons);
      };
   }
}
