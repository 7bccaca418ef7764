package com.elvara.kronosmanager;

import java.util.Comparator;

/**
 * Orders ListDump items by msortdate descending, so the latest date comes first.
 */
class DumpComparator implements Comparator<ListDump> {

    @Override
    public int compare(ListDump o1, ListDump o2) {
        return o2.msortdate.compareTo(o1.msortdate);
    }
}
