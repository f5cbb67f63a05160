/*
 * Builds native SQL by inlining parameter values as text at each ? placeholder and runs it through
 * the EntityManager. One collection can fill an IN list: its positions become :list, and execution
 * splits the collection into batches of at most batchSize elements. Each batch runs as one query,
 * with :list replaced by the batch as rendered by the subclass. getResultSet joins the results of
 * all batches, and executeUpdate runs the update once per batch.
 */
package se.pelrabex.mt.backend.web.utils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class NativeQuery<ListType>
{
   private final EntityManager em;
   private final String sql;
   /**
    * Inlined text for each placeholder, 0-based. A slot that was never set is appended as the text
    * null.
    */
   private final String[] params;
   private Collection<ListType> values;
   /**
    * 0-based placeholder positions that take the list instead of a value from params.
    */
   private Set<Integer> listIndices = new HashSet<>();
   private int batchSize = 1000;
   
   private NativeQuery(EntityManager em, String sql)
   {
      this.em = em;
      // The array size comes from counting every ? character in the SQL text.
      this.params = new String[countParams(sql)];
      this.sql = sql;
   }
   
   abstract String toInList(Collection<ListType> values);
   
   public NativeQuery<ListType> setBatchSize(int batchSize)
   {
      if (batchSize > 1000) throw new IllegalArgumentException("Batch size > 1000 could fail in DBMS");
      this.batchSize = batchSize;
      return this;
   }
   
   public NativeQuery<ListType> setParam(int index, Number value)
   {
      if (index > params.length) throw new IllegalArgumentException("Index " + index + " is not within bounds for param count " + params.length);
      index--; // jdbc param index starts on 1
      // A number is inlined in its toString form without quotes, so 42 becomes 42.
      params[index] = value == null ? null : value + "";
      // Setting a scalar value clears any earlier list binding at this position.
      listIndices.remove(index);
      return this;
   }
   
   public NativeQuery<ListType> setParam(int index, String value)
   {
      if (index > params.length) throw new IllegalArgumentException("Index " + index + " is not within bounds for param count " + params.length);
      index--; // jdbc param index starts on 1
      // Single quotes inside the value are doubled, but no surrounding quotes are added, so the
      // SQL text must supply them.
      params[index] = Strings.escape(value);
      listIndices.remove(index);
      return this;
   }
   
   public NativeQuery<ListType> setListParam(int index, Collection<ListType> values)
   {
      if (index > params.length) throw new IllegalArgumentException("Index " + index + " is not within bounds for param count " + params.length);
      
      // The identity check allows the same collection to be bound at several positions, which then
      // all receive the same batch.
      if (this.values != null && this.values != values) throw new IllegalArgumentException("Only one list parameter is supported.");
      
      index--; // jdbc param index starts on 1
      this.values = values;
      listIndices.add(index); // this makes the param set to ":list"
      return this;
   }
   
   public JPQLResultSet getResultSet()
   {
      List allResults = new ArrayList();
      execute((query) -> allResults.addAll(query.getResultList()));
      return new JPQLResultSet(allResults);
   }
   
   public void executeUpdate()
   {
      execute((query) -> query.executeUpdate());
   }
   
   private void execute(Consumer<Query> queryHandler)
   {
      if (!listIndices.isEmpty() && values == null) throw new IllegalStateException("List parameter has not been set.");
      String preparedSql = prepareStatic();
      if (preparedSql.contains(":list"))
      {
         // Batches are taken from a copy, so the caller's collection is not changed. The do-while
         // always runs at least once, so an empty collection still executes one query with the
         // subclass's placeholder list. For example, 2500 values with a batchSize of 1000 run
         // three queries of 1000, 1000 and 500 values.
         Collection<ListType> fullList = new ArrayList<>(values);
         Collection<ListType> subset = removeBatch(fullList);
         do
         {
            String batchSql = preparedSql.replace(":list", toInList(subset));
            queryHandler.accept(em.createNativeQuery(batchSql));
         }
         while((subset = removeBatch(fullList)).size() > 0);
      }
      else
      {
         queryHandler.accept(em.createNativeQuery(preparedSql));
      }
   }
   
   private String prepareStatic() 
   {
      // split drops trailing empty strings. For example, a=? and b=? splits into a= and " and b="
      // and is rebuilt as a=p0 and b=p1. A leading ? yields an empty first part, which is skipped
      // after p0 is placed.
      String[] parts = sql.split("\\?");
      StringBuilder builder = new StringBuilder();
      int paramIndex = 0;
      if (sql.startsWith("?"))
      {
         builder.append(getStaticParamValue(0));
         paramIndex++;
      }
      for (int i = sql.startsWith("?") ? 1 : 0; i < parts.length; i++)
      {
         builder.append(parts[i]);
         // The bounds check leaves out a placeholder after the final part when the SQL does not
         // end in ?.
         if (paramIndex < params.length) builder.append(getStaticParamValue(paramIndex));
         paramIndex++;
      }
      return builder.toString();
   }

   private String getStaticParamValue(int index)
   {
      if (listIndices.contains(index)) return ":list";
      return params[index];
   }

   private int countParams(String sql) 
   {
      Pattern pattern = Pattern.compile("\\?");
      Matcher matcher = pattern.matcher(sql);
      int count = 0;
      while (matcher.find()) 
      {
         count++;
      }
      return count;
   }

   private List<ListType> removeBatch(Collection<ListType> collection)
   {
      List<ListType> result = new ArrayList();
      int count = 0;
      Iterator<ListType> it = collection.iterator();
      // Moves up to batchSize elements from the collection into the result, removing each through
      // the iterator so the next call continues where this one stopped.
      while(count++ < batchSize && it.hasNext()) 
      {
         result.add(it.next());
         it.remove();
      }
      return result;
   }
   
   public static class Strings extends NativeQuery<String>
   {
      public Strings(EntityManager em, String sql)
      {
         super(em, sql);
      }

      @Override
      String toInList(Collection<String> values)
      {
         // An empty batch becomes a single random UUID, so the rendered list is never ().
         if (values.isEmpty()) return "('" + UUID.randomUUID().toString() + "')";
         // Duplicates are dropped only within a batch, and the HashSet gives no fixed order.
         values = new HashSet<>(values);
         StringBuilder sb = new StringBuilder();
         Iterator<String> it = values.iterator();
         sb.append("('").append(escape(it.next())).append("'");
         while (it.hasNext()) 
         {
            sb.append(",'").append(escape(it.next())).append("'");
         }
         sb.append(")");
         return sb.toString();
      }

      // doubles single quotes so a value cannot terminate its SQL string literal
      private static String escape(String value)
      {
         return value == null ? null : value.replace("'", "''");
      }
   }
   
   public static class Longs extends NativeQuery<Long>
   {
      public Longs(EntityManager em, String sql)
      {
         super(em, sql);
      }

      @Override
      String toInList(Collection<Long> values)
      {
         // An empty batch is rendered as the single value Long.MIN_VALUE.
         if (values.isEmpty()) return "(-9223372036854775808)";
         values = new HashSet<>(values);
         StringBuilder sb = new StringBuilder();
         Iterator<Long> it = values.iterator();
         sb.append("(").append(it.next());
         while (it.hasNext()) 
         {
            sb.append(",").append(it.next());
         }
         sb.append(")");
         return sb.toString();
      }
   }
}
