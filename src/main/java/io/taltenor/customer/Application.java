/*
 * Boots the Spring application for the customer service and, through its class annotations,
 * switches on the shared OpenAPI, view and processing support. It also publishes an OpenAPI
 * description in which every operation needs a bearer JWT. Component scanning from this package
 * picks up the configuration classes in the config subpackage.
 */
package io.taltenor.customer;

import io.taltenor.common.util.openapi.EnableOpenApi;
import io.taltenor.common.util.view.EnableViewProcessing;
import io.taltenor.processing.config.EnableProcessing;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.servers.Server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The API version comes from the io.taltenor.customer.openapi.version property. Every operation
 * requires the bearerAuth scheme declared below, a JWT sent as an HTTP bearer token.
 */
@EnableOpenApi
@OpenAPIDefinition(
        info = @Info(
                title = "TalteNor Customer Management",
                version = "${io.taltenor.customer.openapi.version}",
                description = "TalteNor Customer Management API"
        ),
        servers = @Server(url = "https://gateway.production.example/customer/v1"),
        security = @SecurityRequirement(name = "bearerAuth"),
        tags = {}
)
@SecurityScheme(
        name = "bearerAuth",
        type = SecuritySchemeType.HTTP,
        scheme = "bearer",
        bearerFormat = "JWT"
)
@SpringBootApplication
@EnableProcessing
@EnableViewProcessing
public class Application {
    // Starting the context builds every bean in the config package, so a failure in any of them
    // stops startup; one example is the default domain lookup outside the test profile.
    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

}
