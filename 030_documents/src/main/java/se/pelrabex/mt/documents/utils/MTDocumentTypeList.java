/*
 * Keeps document types in a CopyOnWriteArrayList. In it, add appends proxy types at the end and
 * places every other type by case-insensitive title order. Iterators and streams work on a
 * snapshot, so changes made during iteration are not seen and do not throw
 * ConcurrentModificationException.
 */
package se.pelrabex.mt.documents.utils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import se.pelrabex.extensions.store.MTDocumentType;

/**
 * A class that contains a list of document types.
 *
 */
public class MTDocumentTypeList implements Iterable<MTDocumentType> {

  private final CopyOnWriteArrayList<MTDocumentType> list;

  public MTDocumentTypeList() {
    this.list = new CopyOnWriteArrayList<>();
  }

  /**
   * Always returns true; the position comes from addSortedType rather than the end of the list.
   */
  public boolean add(MTDocumentType mtDocumentType) {
    addSortedType(mtDocumentType);
    return true;
  }

  private void addSortedType(MTDocumentType added) {
    if (added instanceof Proxy) {
      list.add(added);
      return;
    }
    // Skips the leading run of proxy entries and binary-searches the rest by lowercase title; the
    // skipped count then offsets the index. For example, with two leading proxies and titles alpha
    // and gamma, adding Beta gives -2, which becomes insertion point 1 and is stored at index 3.
    List<MTDocumentType> nonProxyDocumentTypes =
        stream().dropWhile(Proxy.class::isInstance).toList();
    int numberOfProxies = list.size() - nonProxyDocumentTypes.size();
    int index = Collections.binarySearch(nonProxyDocumentTypes,
        added, Comparator.comparing(type -> type.getTitle().toLowerCase()));
    if (index < 0) {
      index = -index - 1;
    }
    list.add(index + numberOfProxies, added); // sorted in place in the list
  }

  public void clear() {
    list.clear();
  }

  public void sort() {
    Collections.sort(list);
  }

  public void remove(MTDocumentType removed) {
    list.remove(removed);
  }

  public Stream<MTDocumentType> stream() {
    return list.stream();
  }

  @Override
  public Iterator<MTDocumentType> iterator() {
    return list.iterator();
  }

  @Override
  public void forEach(Consumer<? super MTDocumentType> action) {
    Iterable.super.forEach(action);
  }

  @Override
  public Spliterator<MTDocumentType> spliterator() {
    return Iterable.super.spliterator();
  }

  public void add(int i, MTDocumentType item) {
    list.add(i, item);
  }

  public List<MTDocumentType> toList() {
    // this makes a copy of the list, so it is atomic
    return Collections.unmodifiableList(new ArrayList<>(list));
  }
}
