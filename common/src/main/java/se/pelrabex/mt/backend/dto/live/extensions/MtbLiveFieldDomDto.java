package se.pelrabex.mt.backend.dto.live.extensions;

/**
 * A DOM manipulator content: the script function the live view runs on the field.
 */
public class MtbLiveFieldDomDto {

  private String manipulatorFn;

  public MtbLiveFieldDomDto(String manipulatorFn) {
    this.manipulatorFn = manipulatorFn;
  }

  public String getManipulatorFn() {
    return manipulatorFn;
  }
}
