/*
 * Helpers for processing large id collections in chunks of at most 1000 and for rendering longs as
 * an SQL IN list.
 */
package se.pelrabex.mt.backend.ejb.beans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class SqlUtils {

  private static final int BATCH_SIZE = 1000;

  /**
   * Moves up to 1000 elements, in iteration order, out of the collection, which must support
   * Iterator.remove. Repeated calls drain it, for example 2500 elements come out as 1000, 1000 and
   * 500.
   */
  public static <T> List<T> removeFirstNElements(Collection<T> collection) {
    List<T> result = new ArrayList<>();
    int count = 0;
    Iterator<T> it = collection.iterator();
    while (count++ < BATCH_SIZE && it.hasNext()) {
      result.add(it.next());
      it.remove();
    }
    return result;
  }
  
  
  /**
   * An empty input yields a one-value list so the IN clause stays syntactically valid. Duplicates
   * are dropped through the HashSet, so [3,3,5] becomes "(3,5)" in unspecified order.
   */
  public static String longSqlInList(Collection<Long> idList){
    if(idList.isEmpty()) return "(" + Long.MIN_VALUE + ")";
    
    idList = new HashSet<>(idList);
    
    StringBuilder sb = new StringBuilder();
    
    Iterator<Long> it = idList.iterator();
    
    sb.append("(").append(Long.toString(it.next()));
    
    while(it.hasNext()){
      sb.append(",").append(Long.toString(it.next()));
    }
    
    sb.append(")");
    
    return sb.toString();    
  }
  
  public static <T> Iterable<List<T>> batch(Iterable<T> collection) {
    return batch(collection, BATCH_SIZE);
  }

  public static <T> Iterable<List<T>> batch(Stream<T> stream) {
    return batch(stream.iterator(), BATCH_SIZE);
  }

  public static <T> Iterable<List<T>> batch(Iterable<T> collection, int size) {
    if (size < 1) {
      throw new IllegalArgumentException("size can not be less than 1: " + size);
    }
    return batch(collection.iterator(), size);
  }

  /**
   * The Iterable wraps a single shared iterator, so it can be traversed only once, and a second
   * iterator() continues where the first stopped. Each batch holds at most size elements and the
   * last may be shorter. Calling next past the end returns an empty list.
   */
  private static <T> Iterable<List<T>> batch(Iterator<T> it, int size) {
    if (size < 1) {
      throw new IllegalArgumentException("size can not be less than 1: " + size);
    }
    return new Iterable<List<T>>() {
      @Override
      public Iterator<List<T>> iterator() {
        return new Iterator<List<T>>() {
          @Override
          public boolean hasNext() {
            return it.hasNext();
          }

          @Override
          public List<T> next() {
            List<T> batch = new ArrayList<>(size);
            for (int i = 0; i < size && it.hasNext(); i++) {
              batch.add(it.next());
            }
            return batch;
          }
        };
      }
    };
  }

}
