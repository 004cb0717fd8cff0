/*
 * Immutable, builder-built record linking an identifier to two semantic versions and a flag
 * marking the default.
 */
package io.taltenor.customer.external.core.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import io.taltenor.common.util.entity.relation.Relation;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class NetworkVersion {

    @NotNull
    @Relation
    UUID id;

    @NotNull
    Semver networkVersion;

    @NotNull
    Semver zitiVersion;

    /**
     * The flag is read and written in JSON under the key "default".
     */
    @JsonProperty("default")
    boolean defaultVersion;

}
