/*
 * Orders ListComingup items by msortdate ascending, so the earliest task date comes first.
 */
package com.elvara.kronosmanager;

import java.util.Comparator;

class ComingupComparator implements Comparator<ListComingup> {
    @Override
    public int compare(ListComingup o1, ListComingup o2) {
        return o1.msortdate.compareTo(o2.msortdate);
    }
}
