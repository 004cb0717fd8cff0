/*
 * Replacement of the maker's messaging library (not the real thing): turns on the platform
 * messaging beans of PlatformMessagingConfiguration.
 */
package io.taltenor.messaging.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(PlatformMessagingConfiguration.class)
public @interface EnablePlatformMessaging {
}
