package se.pelrabex.mt.backend.dto.live.extensions;

import java.util.ArrayList;
import java.util.List;

/**
 * An extension field of a model or object: the provider that made it, the model types it applies
 * to (all when empty) and its contents.
 */
public class MtbLiveFieldDto {

  private String provider;
  private List<String> modelTypes = new ArrayList<>();
  private List<MtbLiveFieldContentDto> contents = new ArrayList<>();

  public String getProvider() {
    return provider;
  }

  public void setProvider(String provider) {
    this.provider = provider;
  }

  public List<String> getModelTypes() {
    return modelTypes;
  }

  public void setModelTypes(List<String> modelTypes) {
    this.modelTypes = modelTypes;
  }

  public List<MtbLiveFieldContentDto> getContents() {
    return contents;
  }

  public void setContents(List<MtbLiveFieldContentDto> contents) {
    this.contents = contents;
  }
}
