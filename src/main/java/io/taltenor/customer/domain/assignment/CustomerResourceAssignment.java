/*
 * Stored customer resource assignment with audit fields and soft-delete markers, ordered by start
 * time. Its active period is a Guava Range that is closed at startAt and open at endAt, or
 * unbounded above when endAt is null. The authorization annotation ties it to its parent Customer
 * through customerId. Only systemNotes can change after construction, through a package-level
 * setter.
 */
package io.taltenor.customer.domain.assignment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Range;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.common.util.entity.relation.Relation;
import io.taltenor.common.util.view.DomainResolver;
import io.taltenor.common.util.view.DomainResource;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.sysnotes.SystemNote;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.lang.Nullable;

@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor(onConstructor_ = { @ConstructorProperties({ "id", "customerId", "resourceType", "resourceId",
		"notes", "startAt", "endAt", "systemNotes", "createdBy", "createdAt", "updatedAt", "deletedBy",
		"deletedAt" }) })
@AuthResourceType(
		code = "customer-resource-assignment",
		parent = Customer.class,
		parentId = "customerId")
public final class CustomerResourceAssignment
		implements Comparable<CustomerResourceAssignment>, DomainResource<CreateCustomerResourceAssignment> {

	@NotNull
	@Relation
	@Schema(description = "Unique identifier of the resource", format = "uuid", example = "123e4567-e89b-12d3-a456-426614174000")
	private final UUID id;

	@NotNull
	@Relation(name = "customer", to = Customer.class)
	@Schema(description = "Id of the Customer for this resource assignment", format = "uuid")
	private final UUID customerId;

	@NotNull
	@Schema(description = "ResourceType of the assigned resource")
	private final ResourceType resourceType;

	@NotNull
	@Schema(description = "Id of the assigned resource", format = "uuid")
	private final UUID resourceId;

	@NotNull
	@Schema(description = "Notes of the customer resource assignment")
	private final String notes;

	@NotNull
	@Schema(description = "Inclusive start of an assignment period", format = "date-time")
	private final Instant startAt;

	@Nullable
	@Schema(description = "Exclusive end of an assignment period. Null indicates an open-ended assignment period", format = "date-time")
	private final Instant endAt;

	// This is the only non-final field. Code in the same package can attach notes after the object
	// is built.
	@Setter(AccessLevel.PACKAGE)
	@Nullable
	private List<SystemNote> systemNotes;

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

	// Has one constant for each field, with the same names. Being an enum, it can serve as the
	// property key type F of PropertyInjector.
	public enum Fields {
		id, customerId, resourceType, resourceId, notes, startAt, endAt, systemNotes, createdBy, createdAt, updatedAt, deletedBy, deletedAt,
	}

	@JsonIgnore
	@NotNull
	public Range<Instant> getAssignedAt() {
		// A startAt of 10:00 with an endAt of 12:00 gives [10:00, 12:00), so 12:00 is excluded. A
		// null endAt gives [10:00, +∞). Guava rejects an endAt before startAt with
		// IllegalArgumentException, and equal bounds give an empty range.
		return endAt == null ? Range.atLeast(startAt) : Range.closedOpen(startAt, endAt);
	}

	@Schema(description = "True if and only if this assignment started in the past based on startAt property")
	public boolean isHistorical() {
		// The comparison is strict, so a start exactly at the current instant is not historical.
		return startAt.isBefore(Instant.now());
	}

	public boolean isDeleted() {
		// Soft deletion is decided by deletedAt alone. deletedBy is not consulted.
		return deletedAt != null;
	}

	@Override
	public int compareTo(final CustomerResourceAssignment other) {
		// Ordering uses startAt only, so two assignments with the same start compare as 0 even
		// when their other fields differ. A null argument throws NullPointerException.
		return this.startAt.compareTo(other.startAt);
	}

	@Override
	public CreateCustomerResourceAssignment asCreate(final DomainResolver resolver) {
		return null;
	}

}
