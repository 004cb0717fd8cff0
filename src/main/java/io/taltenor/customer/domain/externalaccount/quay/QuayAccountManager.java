/*
 * Creates and removes robot accounts in one fixed organization on a container registry, and
 * returns the robot's token as the password. createExternalAccount lowercases the name and creates
 * the robot with a PUT. It fails if no response map comes back, then adds the
 * organization-qualified robot id to a fixed team. destroyExternalAccount strips the organization
 * prefix off again, looks the robot up and deletes it only if found. Every request goes through
 * RestServiceClient wrapped by ClientUtils.tryWithCapture, with the bearer header added per call
 * by setDefaultHeaders and 429 passed to andHush.
 */
package io.taltenor.customer.domain.externalaccount.quay;

import io.taltenor.common.util.RestServiceClient;
import io.taltenor.customer.domain.externalaccount.CreateExternalAccountRequest;
import io.taltenor.customer.domain.externalaccount.CreateExternalAccountResponse;
import io.taltenor.customer.domain.externalaccount.ExternalAccountManager;
import io.taltenor.customer.domain.externalaccount.ExternalAccountType;
import io.taltenor.customer.external.ClientUtils;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriTemplate;

@Slf4j
@Service
public class QuayAccountManager implements ExternalAccountManager {

    /**
     * The host is part of the template, so quayUrl must be a full base that includes the scheme.
     * The organization segment is fixed to taltenor, matching the prefix added to account ids.
     */
    protected static final UriTemplate CREATE_USER_URI = new UriTemplate("{host}/api/v1/organization/taltenor/robots/{username}");
    /**
     * Expanded positionally as host, group, user; setCustomerGroup passes them in that order, so
     * swapping arguments would fill the wrong path segments.
     */
    protected static final UriTemplate SET_CUSTOMER_GROUP_URI = new UriTemplate("{host}/api/v1/organization/taltenor/team/{groupname}/members/{username}");
    /**
     * Team that every robot created here is added to.
     */
    private static final String GROUP_NAME_ON_PREM = "nf_on_prem_customers";

    private final RestServiceClient restServiceClient;
    /**
     * Fills the {host} variable of both templates.
     */
    private final String quayUrl;
    private final String accessToken;

    public QuayAccountManager(RestServiceClient restServiceClient,
                              @Value("${io.taltenor.customer.external.quay.quayUrl}") String quayUrl,
                              @Value("${io.taltenor.customer.external.quay.accessToken}") String accessToken) {
        this.restServiceClient = restServiceClient;
        this.quayUrl = quayUrl;
        this.accessToken = accessToken;
    }

    @Override
    public ExternalAccountType getSupportedAccountType() {
        return ExternalAccountType.QUAY_IO;
    }

    @Override
    public CreateExternalAccountResponse createExternalAccount(CreateExternalAccountRequest createExternalAccountRequest) {
        // Lowercased so that the robot name matches what destroyExternalAccount derives, since it
        // lowercases the id too.
        String username = createExternalAccountRequest.getAccountName().toLowerCase();

        var createUserResponse = createUserAccount(username);
        // A hushed status leaves no robot and no token, so the team membership is not attempted.
        if (createUserResponse == null) {
            throw new IllegalStateException("Unable to create the quay.io robot account " + username);
        }
        log.debug("Create user result received for {}", username);

        // robot accounts are addressed as <organization>+<robot name>
        String accountId = "taltenor+" + username;
        // The member path gets the prefixed id, so robot acme appears as taltenor+acme in the team
        // path; the result is only logged.
        var setCustomerGroupResponse = setCustomerGroup(accountId, GROUP_NAME_ON_PREM);
        log.debug("SetCustomerGroup response is {}", setCustomerGroupResponse);

        // The token comes from the robot creation response, not from the team call.
        return CreateExternalAccountResponse.builder()
                .accountId(accountId)
                .accountPassword(createUserResponse.get("token").toString())
                .build();
    }

    @Override
    public void destroyExternalAccount(String accountId) {
        try {
            // The robot path takes the bare robot name, without the organization prefix that the
            // id returned by creation carries.
            String username = StringUtils.removeStart(accountId.toLowerCase(), "taltenor+");
            // Example: "Taltenor+Acme" lowercases to "taltenor+acme" and becomes "acme"; an id
            // without the prefix is only lowercased. The delete runs only when the lookup returns
            // a map.
            getUserAccount(username).ifPresent(acct -> deleteUserAccount(username));
        } catch (Exception e) {
            log.error("Failed to delete the quay.io account with id {}", accountId, e);
            throw e;
        }
    }

    /**
     * Unlike the other calls, this one passes 400 as well as 429 to andHush; a null result from
     * tryWithCapture becomes an empty Optional, and destroyExternalAccount then skips the delete.
     */
    protected Optional<Map<String, Object>> getUserAccount(String username) {
        // Headers are supplied per request through this callback rather than fixed on the client.
        Consumer<HttpHeaders> authHeader = this::setDefaultHeaders;
        Function<RestServiceClient.Capture, Map<String, Object>> apiRequest = c -> restServiceClient.get(CREATE_USER_URI.expand(quayUrl, username),
                authHeader,
                new ParameterizedTypeReference<Map<String, Object>>() {},
                c.andHush(HttpStatus.TOO_MANY_REQUESTS, HttpStatus.BAD_REQUEST));

        return Optional.ofNullable(ClientUtils.tryWithCapture(apiRequest));
    }

    /**
     * Creates the robot with an empty Command as the body; the returned map holds the token that
     * createExternalAccount reads.
     */
    protected Map<String, Object> createUserAccount(String username) {
        Consumer<HttpHeaders> authHeader = this::setDefaultHeaders;
        Function<RestServiceClient.Capture, Map<String, Object>> apiRequest = c -> restServiceClient.put(RestServiceClient.Command.of(),
                CREATE_USER_URI.expand(quayUrl, username),
                authHeader,
                new ParameterizedTypeReference<Map<String, Object>>() {},
                c.andHush(HttpStatus.TOO_MANY_REQUESTS));
        return ClientUtils.tryWithCapture(apiRequest);
    }

    /**
     * username here is the organization-qualified robot id, placed in the {username} segment.
     */
    protected Map<String, Object> setCustomerGroup(String username, String groupName) {
        Consumer<HttpHeaders> authHeader = this::setDefaultHeaders;
        Function<RestServiceClient.Capture, Map<String, Object>> apiRequest = c -> restServiceClient.put(RestServiceClient.Command.of(),
                SET_CUSTOMER_GROUP_URI.expand(quayUrl, groupName, username),
                authHeader,
                new ParameterizedTypeReference<Map<String, Object>>() {},
                c.andHush(HttpStatus.TOO_MANY_REQUESTS));
        return ClientUtils.tryWithCapture(apiRequest);
    }

    protected void deleteUserAccount(String username) {
        Consumer<HttpHeaders> authHeader = this::setDefaultHeaders;
        Function<RestServiceClient.Capture, String> apiRequest = c -> restServiceClient.delete(RestServiceClient.Command.of(),
                CREATE_USER_URI.expand(quayUrl, username),
                authHeader,
                new ParameterizedTypeReference<String>() {},
                c.andHush(HttpStatus.TOO_MANY_REQUESTS));
        // The response text is only logged; nothing is returned to destroyExternalAccount.
        var result = ClientUtils.tryWithCapture(apiRequest);

        log.debug("DeleteUser response is {}", result);
    }

    private void setDefaultHeaders(HttpHeaders httpHeaders) {
        // Adds the configured token as a bearer Authorization header to the headers of each
        // request.
        httpHeaders.add(HttpHeaders.AUTHORIZATION, "Bearer " + this.accessToken);
    }

}
