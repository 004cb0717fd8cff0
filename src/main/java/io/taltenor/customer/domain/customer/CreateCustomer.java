package io.taltenor.customer.domain.customer;

import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.springframework.lang.Nullable;

/**
 * The columns a new customer is created with. A parent is not part of it: it is the Customer-type
 * assignment created afterwards.
 */
@EqualsAndHashCode
@ToString
@Getter
@Builder(toBuilder = true)
@AllArgsConstructor(onConstructor_ = { @ConstructorProperties({ "name", "notes" }) })
public final class CreateCustomer {

	@NotNull
	private final String name;

	@Nullable
	private final String notes;
}
