/*
 * Replacement of the maker's common library (not the real thing): the @RateReduce annotation,
 * run by RateReduceAspect under a distributed lock.
 */
package io.taltenor.common.util.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs the annotated method only if the lock named {@link #lockName()} can be taken at once; a call
 * that finds the lock held is skipped. The lock's lease is {@link #durationString()}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RateReduce {

    /** SpEL giving the name of the run for the logs; method parameters are available by name. */
    String name();

    /** SpEL giving the lock name; method parameters are available by name. */
    String lockName();

    /** Lease of the lock; placeholders are resolved, then parsed as a duration (ISO-8601 or 1m style). */
    String durationString();
}
