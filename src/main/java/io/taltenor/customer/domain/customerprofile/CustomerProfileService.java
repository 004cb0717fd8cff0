package io.taltenor.customer.domain.customerprofile;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.common.util.rest.errors.ResourceNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.stereotype.Service;

@Service
public class CustomerProfileService {

    /**
     * One constant per CustomerProfile row; the id is the row's id (schema.sql inserts the rows).
     */
    @Getter
    @AllArgsConstructor
    public enum CustomerProfileType {
        ENTERPRISE_PARENT_BILLING(UUID.fromString("62e1fce1-446c-4493-937e-382056193e1c")), // "enterprise-parent-billing"
        FRONTDOOR(UUID.fromString("55a4b764-7fd3-4f9b-a39d-ef7329f27f6c")),                 // "frontdoor"
        ON_PREM(UUID.fromString("c459573f-489a-4d30-a241-936ccf17aba0")),                   // "on-prem"
        CUSTOMER_CONNECT(UUID.fromString("5ff45e66-f7d7-4104-8ee5-8de91bc6222e"));          // "customer-connect"

        private final UUID id;

        /**
         * Throws IllegalArgumentException for an id no constant holds.
         */
        public static CustomerProfileType fromId(UUID id) {
            for (CustomerProfileType type : values()) {
                if (type.id.equals(id)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown customer profile id: " + id);
        }
    }

    private static final Set<String> NETWORK_TYPES = Set.of("v7", "v8", "none");

    private final CustomerProfileRepository repository;

    public CustomerProfileService(CustomerProfileRepository repository) {
        this.repository = repository;
    }

    public Set<CustomerProfile> find(FindCustomerProfile find) {
        return repository.find(find);
    }

    public Optional<CustomerProfile> get(UUID id) {
        return repository.getById(id);
    }

    public CustomerProfile getById(UUID id) {
        return get(id).orElseThrow(() -> new ResourceNotFoundException(id));
    }

    /**
     * Checks the profile data an onboard request carries for the given profile, against what the
     * onboard process reads from it. Returns one message per problem, naming the key under
     * {@code path}; an empty list means valid. Null data is valid.
     */
    public static List<String> validateProfileData(CustomerProfile profile, JsonNode profileData, String path) {
        final List<String> errors = new ArrayList<>();
        if (profileData == null || profileData.isNull() || profileData.isMissingNode()) {
            return errors;
        }
        if (!profileData.isObject()) {
            errors.add("%s must be a JSON object".formatted(path));
            return errors;
        }
        final CustomerProfileType type = CustomerProfileType.fromId(profile.getId());
        // these profiles create no network, so the network keys are not read
        if (type == CustomerProfileType.FRONTDOOR || type == CustomerProfileType.ON_PREM) {
            return errors;
        }
        for (String key : List.of("provider", "region")) {
            if (isSet(profileData.get(key)) && !profileData.get(key).isTextual()) {
                errors.add("%s.%s must be a string".formatted(path, key));
            }
        }
        final JsonNode networkType = profileData.get("networkType");
        if (isSet(networkType) && !(networkType.isTextual() && NETWORK_TYPES.contains(networkType.textValue()))) {
            errors.add("%s.networkType must be one of v7, v8 or none".formatted(path));
        }
        if (type == CustomerProfileType.ENTERPRISE_PARENT_BILLING) {
            final JsonNode maxNetworkCount = profileData.get("maxNetworkCount");
            if (isSet(maxNetworkCount)
                    && !(maxNetworkCount.isIntegralNumber() && maxNetworkCount.canConvertToInt() && maxNetworkCount.intValue() > 0)) {
                errors.add("%s.maxNetworkCount must be a positive integer".formatted(path));
            }
        }
        return errors;
    }

    private static boolean isSet(JsonNode node) {
        return node != null && !node.isNull();
    }
}
