package io.taltenor.customer.domain.customerprofile;

import io.taltenor.auth.clientv2.annotation.AuthResourceType;
import io.taltenor.common.util.entity.relation.Relation;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.experimental.FieldNameConstants;

/**
 * A profile a customer can onboard sub-customers with. The rows are shipped by schema.sql, one per
 * CustomerProfileService.CustomerProfileType, with lower-case names.
 */
@lombok.Value
@FieldNameConstants(asEnum = true)
@AuthResourceType(code = "customer-profile")
public class CustomerProfile {
    @NotNull
    @Relation
    @Schema(description = "Unique identifier of the resource", format = "uuid")
    UUID id;

    @NotNull
    @Schema(description = "Name of the profile, e.g. enterprise-parent-billing")
    String name;
}
