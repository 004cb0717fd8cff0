/*
 * Immutable request to create a customer resource assignment, built by Jackson through the Lombok
 * builder, whose setters carry no prefix. Bean validation requires every field except endAt and
 * allowHistoricalOverride. Two @AssertTrue rules add checks: endAt must come strictly after
 * startAt, and a start in the past needs a matching allowHistoricalOverride flag. toSysNote
 * renders the request's times and notes as a text line.
 */
package io.taltenor.customer.domain.assignment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.taltenor.auth.clientv2.annotation.AuthCreate;
import io.taltenor.customer.validation.CustomerAssignmentLoopValidator;
import io.taltenor.customer.validation.CustomerAssignmentResourceAuthorizationValidator;
import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.springframework.lang.Nullable;

@EqualsAndHashCode
@ToString
@Getter
@Builder(toBuilder = true)
@AllArgsConstructor(onConstructor_ = { @ConstructorProperties({ "customerId", "resourceType", "resourceId", "notes",
		"startAt", "endAt", "allowHistoricalOverride" }) })
@CustomerAssignmentLoopValidator
@CustomerAssignmentResourceAuthorizationValidator
@JsonDeserialize(builder = CreateCustomerResourceAssignment.CreateCustomerResourceAssignmentBuilder.class)
public final class CreateCustomerResourceAssignment {

	@AuthCreate(on = CustomerResourceAssignment.class)
	@NotNull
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
	@Schema(description = "Starting time for this resource assignment", format = "date-time")
	private final Instant startAt;

	@Nullable
	@Schema(description = "Ending time for this resource assignment.  Leave null for a current assignment", format = "date-time", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
	private final Instant endAt;

	@Hidden
	private final Boolean allowHistoricalOverride;

	@JsonIgnore
	public boolean isHistorical() {
		// True only when startAt lies strictly before the moment of the call, so the same request
		// can pass validation now and fail later.
		return Instant.now().isAfter(startAt);
	}

	@AssertTrue(message = "Invalid endAt value.  Can not end before start.")
	private boolean isValidDateOrder() {
		// A null endAt always passes. An endAt equal to startAt fails, because isAfter is strict.
		return endAt == null || endAt.isAfter(startAt);
	}

	@AssertTrue(message = "Historical start and/or end times not permitted without elevated permissions and specification of intent via the allowHistoricalOverride property.")
	private boolean isValidOverride() {
		// With no flag, only a start at or after now is accepted.
		if (this.getAllowHistoricalOverride() == null) {
			return !isHistorical();
		}
		// The flag must equal isHistorical. A start yesterday with true passes, a start tomorrow
		// with true fails, and a start yesterday with false fails.
		return isHistorical() == getAllowHistoricalOverride();
	}

	String toSysNote() {
		// String.format prints a null endAt as "null".
		return String.format("Create with startAt '%s' and endAt '%s' and notes: %s", startAt, endAt, notes);
	}

	@JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
	public static class CreateCustomerResourceAssignmentBuilder {
		// completed by Lombok
	}
}
