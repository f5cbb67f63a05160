/*
 * Carries the outcome of building a matrix. It is either an error code with only a title, made by
 * withError, or the header rows for both axes with their groupings and colors, a three-level cell
 * array and an icon list. Output goes through the Jackson filter with id inputFieldFilter, so the
 * mapper must have a filter registered under that id, and that filter decides which properties are
 * written.
 */
package se.pelrabex.mt.backend.dto.matrices;

import com.fasterxml.jackson.annotation.JsonFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@JsonFilter("inputFieldFilter")
public class MtbMatrixResultDto {
  private String title;

  private ErrorMessage errorMessage;

  /**
   * Each axis holds a list of header rows, and each row is a list of headers.
   */
  private List<List<MtbMatrixHeaderDto>> xList;
  private List<List<MtbMatrixHeaderDto>> yList;
  private MtbMatrixDto.MtbMatrixGrouping yQueryGrouping;
  private MtbMatrixDto.MtbMatrixGrouping xQueryGrouping;
  /**
   * Jackson writes these by constant name, so renaming a constant changes the JSON that clients
   * receive.
   */
  public enum ErrorMessage {
    INVALID_X_LIST, INVALID_Y_LIST, MATRIX_TO_LARGE, MATRIX_EMPTY
  }

  /**
   * Both color lists start empty, so their getters return non-null until a setter replaces them,
   * possibly with null.
   */
  private List<String> xColors = new ArrayList<>();
  private List<String> yColors = new ArrayList<>();
  /**
   * Nested three deep; toString prints it with Arrays.deepToString, so the inner values appear
   * rather than array identities.
   */
  private int[][][] cells;
  private List<String> icons;

  /**
   * Sets only the title and the error. The headers, groupings, cells and icons stay null and the
   * color lists stay empty, so getCells on such a result returns null.
   */
  public static MtbMatrixResultDto withError(ErrorMessage errorMessage, String matrixTitle) {
    MtbMatrixResultDto result = new MtbMatrixResultDto();
    result.title = matrixTitle;
    result.errorMessage = errorMessage;
    return result;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public MtbMatrixDto.MtbMatrixGrouping getYQueryGrouping() {
    return yQueryGrouping;
  }

  public void setYQueryGrouping(MtbMatrixDto.MtbMatrixGrouping yQueryGrouping) {
    this.yQueryGrouping = yQueryGrouping;
  }

  public MtbMatrixDto.MtbMatrixGrouping getXQueryGrouping() {
    return xQueryGrouping;
  }

  public void setXQueryGrouping(MtbMatrixDto.MtbMatrixGrouping xQueryGrouping) {
    this.xQueryGrouping = xQueryGrouping;
  }

  public ErrorMessage getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(ErrorMessage errorMessage) {
    this.errorMessage = errorMessage;
  }

  public List<List<MtbMatrixHeaderDto>> getXList() {
    return xList;
  }

  public void setXList(List<List<MtbMatrixHeaderDto>> xList) {
    this.xList = xList;
  }

  public List<List<MtbMatrixHeaderDto>> getYList() {
    return yList;
  }

  public void setYList(List<List<MtbMatrixHeaderDto>> yList) {
    this.yList = yList;
  }

  public int[][][] getCells() {
    return cells;
  }

  public void setCells(int[][][] cells) {
    this.cells = cells;
  }

  public List<String> getIcons() {
    return icons;
  }

  public void setIcons(List<String> icons) {
    this.icons = icons;
  }

  public List<String> getXColors() {
    return xColors;
  }

  public void setXColors(List<String> xColors) {
    this.xColors = xColors;
  }

  public List<String> getYColors() {
    return yColors;
  }

  public void setYColors(List<String> yColors) {
    this.yColors = yColors;
  }

  /**
   * The groupings and colors are left out; errorMessage is quoted, so a missing error prints as
   * 'null'.
   */
  public String toString() {
    return "MtbMatrixResultDto{" +
        "title=" + title +
        ", errorMessage='" + errorMessage + '\'' +
        ", xList=" + xList +
        ", yList=" + yList +
        ", cells=" + Arrays.deepToString(cells) +
        ", icons=" + icons +
        '}';
  }
}
