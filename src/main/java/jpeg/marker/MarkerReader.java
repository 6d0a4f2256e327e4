package jpeg.marker;

import metadata.BaseMarkerReader;

import ndef.KnownType;
import ndef.ListPair;
import ndef.Record;

import java.util.Collections;
import java.util.List;

public class MarkerReader extends BaseMarkerReader implements JpegMarkers {
  public final ListPair config;

  public MarkerReader(ListPair config) {
    this.config = config;
    List<Record> records = config.getSecondList();
    Collections.sort(records, Record.BY_TYPE);
    for (Record r : records) {
      if (r.type != KnownType.RECORD_VERSION) {
        addEntry(r.getTypeName(), r.getText());
      }
    }
  }
}
