/*
 * Turns the records of a ListPair into generic image metadata items. Records are sorted by type,
 * and each record except the version record is added as one name and text pair.
 */
package jpeg.marker;

import org.apache.commons.imaging.common.GenericImageMetadata;

import ndef.KnownType;
import ndef.ListPair;
import ndef.Record;

import java.util.Collections;
import java.util.List;

public class MarkerReader extends GenericImageMetadata implements JpegMarkers {
  public final ListPair config;

  public MarkerReader(ListPair config) {
    this.config = config;
    List<Record> records = config.getRecords();
    // Collections.sort reorders the list returned by getRecords in place, so an unmodifiable list
    // here throws UnsupportedOperationException.
    Collections.sort(records, Record.BY_TYPE);
    for (Record r : records) {
      if (r.type != KnownType.RECORD_VERSION) {
        add(r.getTypeName(), r.getText());
      }
    }
  }
}
