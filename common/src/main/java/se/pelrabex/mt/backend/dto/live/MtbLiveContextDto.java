package se.pelrabex.mt.backend.dto.live;

import java.util.ArrayList;
import java.util.List;

/**
 * The models of a live configuration's model context.
 */
public class MtbLiveContextDto {

  private List<Long> models = new ArrayList<>();

  public List<Long> getModels() {
    return models;
  }

  public void setModels(List<Long> models) {
    this.models = models;
  }
}
