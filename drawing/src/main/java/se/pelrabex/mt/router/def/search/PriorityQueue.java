package se.pelrabex.mt.router.def.search;

import java.util.Comparator;

/**
 * Search frontier: insert adds an element, pop removes the least one by the comparator.
 */
public class PriorityQueue<E> {
  private final java.util.PriorityQueue<E> queue;

  public PriorityQueue(int initialCapacity, Comparator<? super E> comparator) {
    queue = new java.util.PriorityQueue<E>(initialCapacity, comparator);
  }

  public void insert(E element) {
    queue.add(element);
  }

  /**
   * @return the least element, or null when the queue is empty
   */
  public E pop() {
    return queue.poll();
  }

  public boolean isEmpty() {
    return queue.isEmpty();
  }

  public int size() {
    return queue.size();
  }
}
