/*
 * Query for the customer usage report. The two required instants bound the time range passed to
 * the billing client. The optional flag selects one row per network group instead of one row per
 * network.
 */
package io.taltenor.customer.domain.usage;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

import lombok.Builder;
import lombok.Value;

import org.springframework.validation.annotation.Validated;

@Value
@Builder
@Validated
@Hidden
public class FindCustomerUsage {

    @NotNull
    @Schema(description = "Starting date for the usage report", format = "date-time")
    Instant startAt;

    @NotNull
    @Schema(description = "Ending date for the usage report", format = "date-time")
    Instant endAt;

    /**
     * Null is treated the same as false by the usage service.
     */
    @Schema(description = "Display usage by Network Groups instead of Networks")
    Boolean hideNetworkUsage;
}
