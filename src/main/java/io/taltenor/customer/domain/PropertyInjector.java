package io.taltenor.customer.domain;

import java.util.function.UnaryOperator;

/**
 * Operator applied to a resource of type R that sets the property identified
 * by F.
 *
 * @see #getInjectedPropertyName()
 */
public interface PropertyInjector<R, F extends Enum<F>> extends UnaryOperator<R> {

	/**
	 * Marker sub-type of {@link PropertyInjector}.
	 */
	public interface Conditional<R, F extends Enum<F>> extends PropertyInjector<R, F> {
		// nothing additional to define
	}

	/**
	 * @return the property that this injector sets
	 */
	F getInjectedPropertyName();
}
