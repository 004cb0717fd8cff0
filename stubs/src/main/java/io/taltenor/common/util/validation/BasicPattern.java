// Replacement of the maker's common library: a simple "allowed characters" text constraint.
package io.taltenor.common.util.validation;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.regex.Pattern;

/**
 * The text must start with a character of {@code start}, end with a character of {@code end}, use
 * only characters of {@code alphabet} in between, and be at most {@code max} long. Each of the three
 * is the inside of a regex character class, e.g. "A-Za-z0-9". Null is valid.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Constraint(validatedBy = BasicPattern.Validator.class)
public @interface BasicPattern {
    String alphabet();

    String start();

    String end();

    int max() default Integer.MAX_VALUE;

    String message() default "has characters that are not allowed";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<BasicPattern, CharSequence> {
        private Pattern pattern;
        private int max;

        @Override
        public void initialize(BasicPattern annotation) {
            String start = "[" + annotation.start() + "]";
            String end = "[" + annotation.end() + "]";
            // one character that is both a start and an end, or start, alphabet..., end
            pattern = Pattern.compile("(?=" + start + ")" + end + "|" + start + "[" + annotation.alphabet() + "]*" + end);
            max = annotation.max();
        }

        @Override
        public boolean isValid(CharSequence value, ConstraintValidatorContext context) {
            return value == null || (value.length() <= max && pattern.matcher(value).matches());
        }
    }
}
