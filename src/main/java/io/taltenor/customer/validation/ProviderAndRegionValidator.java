/*
 * Checks at class level that an object's provider and region properties name a known cloud
 * provider and one of that provider's regions, using lists fetched from the network client on
 * every call. The two property names come from the annotation and are read through EntityUtil.
 * Each failure disables the default violation and reports its own template on the offending
 * property, so one call adds at most one violation. An exception thrown inside the checks makes
 * the object pass.
 */
package io.taltenor.customer.validation;

import io.taltenor.common.util.entity.EntityUtil;
import io.taltenor.customer.external.core.NetworkClient;
import io.taltenor.customer.external.core.domain.CloudProvider;
import io.taltenor.customer.external.core.domain.Region;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Constraint(validatedBy = ProviderAndRegionValidator.Validator.class)
public @interface ProviderAndRegionValidator {
    /**
     * This template doubles as the invalid-provider message; the two templates below are picked by
     * isValid for a missing region and for a region that does not belong to the provider.
     */
    String message() default "{validation.providerAndRegion.providerInvalid}";
    String regionMissing() default "{validation.providerAndRegion.regionMissing}";
    String invalidRegionForProvider() default "{validation.providerAndRegion.invalidRegionForProvider}";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};
    /**
     * Names of the properties read from the validated object; override them when the annotated
     * type uses other names.
     */
    String providerProperty() default "provider";
    String regionProperty() default "region";

    @Component
    @Slf4j
    class Validator implements ConstraintValidator<ProviderAndRegionValidator, Object> {
        private final NetworkClient networkClient;
        /**
         * Set by initialize before isValid runs; isValid reads templates and property names from
         * it.
         */
        private ProviderAndRegionValidator annotation;

        public Validator(final NetworkClient networkClientArg) {
            networkClient = networkClientArg;
        }

        @Override
        public void initialize(final ProviderAndRegionValidator annotationArg) {
            this.annotation = annotationArg;
        }

        @Override
        public boolean isValid(final Object value, final ConstraintValidatorContext context) {
            // Both values are cast to String, so the named properties must hold strings or be
            // absent; these reads happen before the try block.
            String provider = (String) EntityUtil.getOptionalProperty(annotation.providerProperty(), value).orElse(null);
            String region = (String) EntityUtil.getOptionalProperty(annotation.regionProperty(), value).orElse(null);
            try {
                // Without a provider nothing is checked, not even the region.
                if (provider == null) {
                    return true;
                }
                // A null provider list counts as empty. Null types get past the first filter and
                // are dropped by the second. Example: types X, CUSTOMER and null give {X}, so a
                // provider of CUSTOMER is rejected.
                final Set<String> validProviders = Optional.ofNullable(networkClient.listCloudProviders())
                        .orElse(Set.of())
                        .stream()
                        .map(CloudProvider::getType)
                        .filter(providerVal -> !"CUSTOMER".equals(providerVal))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());
                // An empty provider set switches this check off instead of rejecting every
                // provider.
                if (!validProviders.isEmpty() && !validProviders.contains(provider)) {
                    context.disableDefaultConstraintViolation();
                    context
                        .buildConstraintViolationWithTemplate(annotation.message())
                        .addPropertyNode(annotation.providerProperty())
                        .addConstraintViolation();
                    return false;
                }
                if (region == null) {
                    context.disableDefaultConstraintViolation();
                    context
                        .buildConstraintViolationWithTemplate(annotation.regionMissing())
                        .addPropertyNode(annotation.regionProperty())
                        .addConstraintViolation();
                    return false;
                }

                // Regions are matched by location code; as with providers, a null or empty list
                // lets any region pass.
                final Set<String> validRegions = Optional.ofNullable(networkClient.listRegionsForProvider(provider))
                        .orElse(Set.of())
                        .stream()
                        .map(Region::getLocationCode)
                        .collect(Collectors.toSet());
                if (validRegions.isEmpty() || validRegions.contains(region)) {
                    return true;
                }
                context.disableDefaultConstraintViolation();
                context
                    .buildConstraintViolationWithTemplate(annotation.invalidRegionForProvider())
                    .addPropertyNode(annotation.regionProperty())
                    .addConstraintViolation();
                return false;
            } catch (final Exception e) {
                log.warn("ProviderAndRegionValidator encountered an exception; allowing validation to " +
                        "pass to avoid false negatives: {}", e.toString());
                return true;
            }
        }
    }
}
