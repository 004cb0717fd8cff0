package io.taltenor.customer.external.core.domain;

import com.vdurmont.semver4j.Semver;

import io.taltenor.customer.external.ResourceWithLinks;

import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Value;

/**
 * A network of the core service, read from HAL JSON; its "_links" carry the execution that builds
 * it.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class Network extends ResourceWithLinks {

    UUID id;
    String name;
    Status status;
    Semver productVersion;
    UUID ownerIdentityId;
    /**
     * Null while the network is live; its format is not relied upon.
     */
    Object deletedAt;

}
