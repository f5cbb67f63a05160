/*
 * Collects the UUIDs of models and of symbols referenced by a matrix's two axis lists. Both axes
 * are merged into one set, so duplicates collapse.
 */
package se.pelrabex.mt.backend.ejb.beans.matrices.relations;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.mt.backend.dto.query.MtbListResultContextDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultRowDto;
import se.pelrabex.mt.backend.dto.query.MtbQueryContextType;
import se.pelrabex.mt.backend.dto.query.MtbQueryType;

public class ListFilters
{
   public static Set<UUID> findAllSymbols(MtbListResultDto xList, MtbListResultDto yList)
   {
      return Stream.concat(findAllSymbols(xList), findAllSymbols(yList)).collect(Collectors.toSet());
   }

   public static Set<UUID> findAllModels(MtbListResultDto xList, MtbListResultDto yList)
   {
      return Stream.concat(findAllModels(xList), findAllModels(yList)).collect(Collectors.toSet());
   }

   private static Stream<UUID> findAllModels(MtbListResultDto list)
   {
      // A model list yields its row UUIDs directly. Any other list yields the UUIDs of model
      // contexts attached to its rows; for example, a symbol list whose rows sit in two models
      // contributes both model ids.
      if (list.getResultType() == MtbQueryType.MODEL)
      {
         return list.getRows().stream().map(MtbListResultRowDto::getUuid);
      }

      return list.getRows()
            .stream()
            .flatMap(row -> row.getContexts().stream())
            .filter(ctx -> ctx.getType() == MtbQueryContextType.MODEL)
            .map(MtbListResultContextDto::getUuid);
   }

   private static Stream<UUID> findAllSymbols(MtbListResultDto list)
   {
      // Symbols come only from lists whose result type is symbol. Contexts are not searched, so
      // model or document lists add nothing here.
      return list.getResultType() == MtbQueryType.SYMBOL ? list.getRows().stream().map(row -> row.getUuid())
            : Stream.empty();
   }
}
