// Replacement of the maker's util library: marker of a query object for entities of type R.
package io.taltenor.common.util;

import java.util.function.Predicate;

import org.springframework.util.ObjectUtils;

public interface Find<R> {

    /**
     * True for null and for an empty collection, map, text, Optional or array.
     */
    Predicate<Object> isEmpty = ObjectUtils::isEmpty;
}
