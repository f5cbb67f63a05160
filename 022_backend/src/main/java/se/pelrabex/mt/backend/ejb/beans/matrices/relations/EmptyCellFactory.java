/*
 * Provides one shared factory whose cells are always empty. It is used for relation types that put
 * no marks in the matrix.
 */
package se.pelrabex.mt.backend.ejb.beans.matrices.relations;

import java.util.Optional;

import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixHeader;

class EmptyCellFactory implements MatrixCellFactory
{
   /**
    * A single instance suffices because the factory holds no state.
    */
   private static final EmptyCellFactory INSTANCE = new EmptyCellFactory();

   public static MatrixCellFactory createFactory()
   {
      return INSTANCE;
   }

   private EmptyCellFactory()
   {
   }

   @Override
   public Integer createCell(Optional<MatrixHeader> rowGroup, MatrixHeader row, Optional<MatrixHeader> colGroup,
         MatrixHeader col)
   {
      return null;
   }
}
