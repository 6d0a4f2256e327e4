package jpeg.marker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import metadata.ByteData;

public interface JpegMarkers {

  public static List createMarkerCodes() {
    return Collections.unmodifiableList(Arrays.asList(
      0xE0, 0xFFE0, 0xFFE1, 0xFFE2, 0xFFED, 0xFFEE, 0xFFEF, 0xFFE0,
      0xFFC0, 0xFFC1, 0xFFC2, 0xFFC3, 0xFFC4, 0xFFC5, 0xFFC6, 0xFFC7, 0xFFC8, 0xFFC9, 0xFFCA, 0xFFCB, 0xFFCC, 0xFFCD, 0xFFCE, 0xFFCF,
      0xFFD9, 0xFFDA, 0xFFDB, 0xFFDC, 0xFFFE));
  }

  public static final ByteData emptyBytesA = new ByteData(new byte[]{});
  public static final ByteData emptyBytesB = new ByteData(new byte[]{});
  public static final ByteData emptyBytesC = new ByteData(new byte[]{});
  public static final ByteData emptyBytesD = new ByteData(new byte[]{});
  public static final ByteData emptyBytesE = new ByteData(new byte[]{});
  public static final ByteData emptyBytesF = new ByteData(new byte[]{});
  public static final List markerCodes = createMarkerCodes();
  public static final ByteData emptyBytesH = new ByteData(new byte[]{});
  public static final ByteData emptyBytesI = new ByteData(new byte[]{});
  public static final ByteData emptyBytesJ = new ByteData(new byte[]{});
}
