/*
 * Hands out markers that, when run, add their given indices to one set, which getUsedIndices
 * returns without copying.
 */
package se.pelrabex.mt.backend.ejb.beans.matrices.axis;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class UsedIndices {

  private Set<Integer> usedIndices = new HashSet<>();

  public Runnable getMarker(int... index) {

    return () -> Arrays.stream(index).boxed().forEach(usedIndices::add);
  }

  public Set<Integer> getUsedIndices() {
    return usedIndices;
  }
}
