/*
 * Turns optional collection filters into query values: a null or empty collection becomes null, a
 * single element goes to Operators.like and two or more go to Operators.in, so ["a"] yields
 * like("a") while ["a","b"] yields in of both.
 */
package io.taltenor.customer.domain;

import io.taltenor.common.util.jdbc.sql.Operators;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.experimental.UtilityClass;

import org.springframework.util.CollectionUtils;

@UtilityClass
public class RepositoryUtil {

	public static Object likeOrIn(final Collection<String> values) {
		return CollectionUtils.isEmpty(values) ? null
				: (values.size() > 1) ? Operators.in(values) : Operators.like(values.iterator().next());
	}

	/**
	 * Each overload returns the same instance it was given, or null for null or empty input. The
	 * Set and List versions let callers keep the narrower static type.
	 */
	public static <E> Collection<E> nullIfEmpty(final Collection<E> in) {
		return CollectionUtils.isEmpty(in) ? null : in;
	}

	public static <E> Set<E> nullIfEmpty(final Set<E> in) {
		return CollectionUtils.isEmpty(in) ? null : in;
	}

	public static <E> List<E> nullIfEmpty(final List<E> in) {
		return CollectionUtils.isEmpty(in) ? null : in;
	}
}
