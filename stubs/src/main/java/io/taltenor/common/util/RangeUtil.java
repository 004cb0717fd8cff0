// Replacement of the maker's util library: Guava range helpers.
package io.taltenor.common.util;

import com.google.common.collect.Range;
import com.google.common.collect.TreeRangeSet;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

public final class RangeUtil {

    private RangeUtil() {
    }

    /**
     * The minimal set of ranges covering the same values: overlapping or connected ranges are
     * merged, empty ones and nulls dropped.
     */
    public static <C extends Comparable<?>> Set<Range<C>> normAndMin(Collection<Range<C>> ranges) {
        return TreeRangeSet.create(ranges.stream().filter(Objects::nonNull).toList()).asRanges();
    }
}
