package io.taltenor.customer.domain.customer;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * Plan names are not fixed here; Config fills both lookup maps at startup, and both are null until
 * it runs.
 */
@Slf4j
public enum SubscriptionType {
    TRIAL,
    TEAMS,
    GROWTH,
    ENTERPRISE,
    NONE;

    // Define self-service subscription types
    public static final ImmutableSet<SubscriptionType> SELF_SERVICE = Sets.immutableEnumSet(TEAMS, GROWTH, TRIAL);

    // Static map to associate subscription types with billing plan names
    private static EnumMap<SubscriptionType, String> billingPlanMap = null;
    /**
     * Case-insensitive, so plan names from billing match regardless of letter case.
     */
    private static LinkedCaseInsensitiveMap<SubscriptionType> invertedPlanMap = null;

    /**
     * Gets the billing plan name for this subscription type.
     *
     * @return The billing plan name
     */
    public String getPlanName() {
        // Null for a type with no configured plan; throws NullPointerException if Config has not
        // yet run.
        return billingPlanMap.get(this);
    }

    /**
     * Finds the subscription type associated with a billing plan name.
     *
     * @param planName The billing plan name to look up
     * @return The corresponding SubscriptionType, NONE for a blank name, or null if not found
     */
    public static SubscriptionType findSubscriptionTypeByPlanName(final String planName) {
        // A blank name returns NONE before the map is touched, so it works even before Config
        // runs.
        if (StringUtils.isBlank(planName)) {
            return NONE;
        }
        return Optional.ofNullable(invertedPlanMap.get(planName)).orElseGet(() -> {
            log.error("No SubscriptionType for planName: {}", planName);
            return null;
        });
    }

    @Configuration
    public static class Config {
        @Autowired
        public Config(Map<String, String> billingPlanMap) {
            // Replace both static maps with ones built from the configured plan names
            SubscriptionType.billingPlanMap = new EnumMap<>(SubscriptionType.class);
            SubscriptionType.invertedPlanMap = new LinkedCaseInsensitiveMap<>();
            // Each value is a comma-separated plan list. For example, TEAMS = "teams-a, Teams-B"
            // maps both names to TEAMS, and getPlanName gives "teams-a". A plan listed under two
            // types keeps whichever key is processed last.
            billingPlanMap.forEach((key, value) -> Arrays.stream(value.split(","))
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(plan -> !plan.isEmpty())
                    .forEach(plan -> {
                        // Keys must match a constant name exactly, or valueOf throws
                        // IllegalArgumentException and startup fails. A key whose plans are all
                        // empty is never checked.
                        SubscriptionType subscriptionType = SubscriptionType.valueOf(key);
                        // Put all entries in the inverted map
                        SubscriptionType.invertedPlanMap.put(plan, subscriptionType);
                        // Preserve the first value only
                        SubscriptionType.billingPlanMap.putIfAbsent(subscriptionType, plan);
                    }));
        }
    }
}
