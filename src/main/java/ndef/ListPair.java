/*
 * Holds two lists and returns fresh shallow copies of them: getRecords copies the first list and
 * getFrames the second. Callers can change the results without touching the stored lists.
 */
package ndef;

import java.util.ArrayList;
import java.util.List;

import jpeg.marker.JpegMarkers;

public class ListPair implements JpegMarkers {
    private final List firstList;
    private final List secondList;

    /**
     * Stores the lists as given, without copying. A null list makes the matching getter throw,
     * because ArrayList's copy constructor rejects null.
     */
    public ListPair(List first, List second) {
        this.secondList = second;
        this.firstList = first;
    }

    public List getFrames() {
        return new ArrayList(this.secondList);
    }

    public List getRecords() {
        return new ArrayList(this.firstList);
    }
}
