package io.taltenor.customer.domain.customer;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.common.util.entity.relation.Relation;
import io.taltenor.customer.domain.customerprofile.CustomerProfile;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.lang.Nullable;

/**
 * A customer row. The constructor takes the columns of table Customer; parentCustomerId and
 * enabledProfiles are not columns: CustomerService fills them on every read, from the current
 * Customer-type assignment of this customer and from its customer-profile assignments.
 */
@Getter
@ToString
@EqualsAndHashCode
@RequiredArgsConstructor(onConstructor_ = { @ConstructorProperties({ "id", "name", "notes", "createdBy", "createdAt",
		"updatedAt", "deletedBy", "deletedAt" }) })
@AuthResourceType(code = "customer")
public final class Customer {

	@NotNull
	@Relation
	@Schema(description = "Unique identifier of the resource", format = "uuid", example = "123e4567-e89b-12d3-a456-426614174000")
	private final UUID id;

	@NotNull
	@Schema(description = "Name of the customer")
	private final String name;

	@Nullable
	@Schema(description = "Notes of the customer")
	private final String notes;

	@NotNull
	private final UUID createdBy;

	@NotNull
	private final Instant createdAt;

	@NotNull
	private final Instant updatedAt;

	@Nullable
	private final UUID deletedBy;

	@Nullable
	private final Instant deletedAt;

	// Derived, not columns. Left out of equals so that filling them does not move an instance
	// inside a hashed set.
	@Nullable
	@Setter(AccessLevel.PACKAGE)
	@EqualsAndHashCode.Exclude
	@Schema(description = "Id of the parent Customer, null for a top-level Customer", format = "uuid")
	private UUID parentCustomerId;

	@Nullable
	@Setter(AccessLevel.PACKAGE)
	@EqualsAndHashCode.Exclude
	@Schema(description = "The CustomerProfiles enabled for onboarding sub-customers of this Customer")
	private Set<CustomerProfile> enabledProfiles;

	// Constant names mirror the column names one to one.
	public enum Fields {
		id, name, notes, createdBy, createdAt, updatedAt, deletedBy, deletedAt,
	}

	public boolean isDeleted() {
		return deletedAt != null;
	}
}
