/*
 * Holds a fixed list of integer codes and a set of empty BinaryConstant fields, all created once
 * when the interface is first initialised. Types that implement it, such as MarkerReader, inherit
 * these constants.
 */
package jpeg.marker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.imaging.common.BinaryConstant;

public interface JpegMarkers {

  /**
   * Boxes each literal to an Integer and keeps them in the order written, repeats included. The
   * unmodifiable wrapper makes add, set and remove throw UnsupportedOperationException. The raw
   * List type hands callers Object elements.
   */
  public static List createMarkerCodes() {
    return Collections.unmodifiableList(Arrays.asList(
      0xE0, 0xFFE0, 0xFFE1, 0xFFE2, 0xFFED, 0xFFEE, 0xFFEF, 0xFFE0,
      0xFFC0, 0xFFC1, 0xFFC2, 0xFFC3, 0xFFC4, 0xFFC5, 0xFFC6, 0xFFC7, 0xFFC8, 0xFFC9, 0xFFCA, 0xFFCB, 0xFFCC, 0xFFCD, 0xFFCE, 0xFFCF,
      0xFFD9, 0xFFDA, 0xFFDB, 0xFFDC, 0xFFFE));
  }

  /**
   * Each of these fields is its own BinaryConstant instance over its own zero-length array.
   */
  public static final BinaryConstant emptyBytesA = new BinaryConstant(new byte[]{});
  public static final BinaryConstant emptyBytesB = new BinaryConstant(new byte[]{});
  public static final BinaryConstant emptyBytesC = new BinaryConstant(new byte[]{});
  public static final BinaryConstant emptyBytesD = new BinaryConstant(new byte[]{});
  public static final BinaryConstant emptyBytesE = new BinaryConstant(new byte[]{});
  public static final BinaryConstant emptyBytesF = new BinaryConstant(new byte[]{});
  /**
   * Built once when the interface is initialised, so every reader of markerCodes shares the same
   * unmodifiable list.
   */
  public static final List markerCodes = createMarkerCodes();
  public static final BinaryConstant emptyBytesH = new BinaryConstant(new byte[]{});
  public static final BinaryConstant emptyBytesI = new BinaryConstant(new byte[]{});
  public static final BinaryConstant emptyBytesJ = new BinaryConstant(new byte[]{});
}
