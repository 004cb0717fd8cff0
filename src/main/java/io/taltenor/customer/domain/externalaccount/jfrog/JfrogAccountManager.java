/*
 * Creates and removes user accounts on an artifact repository server over its REST API, and hands
 * back an access token as the account's credential. createExternalAccount lowercases the requested
 * name, creates the user with a random password in the configured group, then requests a token
 * scoped to that group. If the token step fails, it deletes the new user and rethrows the error.
 * destroyExternalAccount deletes a user only when a lookup finds it, so an unknown id does
 * nothing. All calls go through one RestClient whose base URL and bearer header are set once in
 * the constructor.
 */
package io.taltenor.customer.domain.externalaccount.jfrog;

import com.aventrix.jnanoid.jnanoid.NanoIdUtils;

import io.taltenor.common.util.RestServiceClient;
import io.taltenor.customer.domain.externalaccount.CreateExternalAccountRequest;
import io.taltenor.customer.domain.externalaccount.CreateExternalAccountResponse;
import io.taltenor.customer.domain.externalaccount.ExternalAccountManager;
import io.taltenor.customer.domain.externalaccount.ExternalAccountType;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriTemplate;

@Slf4j
@Service
public class JfrogAccountManager implements ExternalAccountManager {

    /**
     * One template serves creating (PUT), looking up (GET) and deleting (DELETE) a user; the
     * relative path resolves against the client's base URL, so expand("acme") yields
     * /artifactory/api/security/users/acme.
     */
    protected static final UriTemplate CREATE_USER_URI = new UriTemplate("/artifactory/api/security/users/{username}");
    protected static final UriTemplate CREATE_TOKEN_URI = new UriTemplate("/artifactory/api/security/token");

    private final RestClient restClient;
    /**
     * Token lifetime; the default 1825D is 1825 days, which createToken sends in seconds.
     */
    private final Duration expireDuration;
    /**
     * Group each new user joins; the same name also limits the token's scope.
     */
    private final String privateRepoGroupName;
    private final String managementEmailAddress;

    public JfrogAccountManager(RestClient.Builder restClientBuilder,
                               @Value("${io.taltenor.customer.external.jfrog.jfrogUrl}") String jfrogUrl,
                               @Value("${io.taltenor.customer.external.jfrog.accessToken}") String accessToken,
                               @Value("${io.taltenor.customer.external.jfrog.expireDuration:1825D}") Duration expireDuration,
                               @Value("${io.taltenor.customer.external.jfrog.privateRepoGroupName:taltenor-private-repo-access}") String privateRepoGroupName,
                               @Value("${io.taltenor.customer.external.jfrog.managementEmailAddress:ops-mgmt@vendor.example}") String managementEmailAddress) {

        // Base URL and bearer header are fixed here, so every request below uses a relative path
        // and carries the configured access token without setting headers itself.
        this.restClient = restClientBuilder
                .baseUrl(jfrogUrl)
                .defaultHeader(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken)
                .build();
        this.expireDuration = expireDuration;
        this.privateRepoGroupName = privateRepoGroupName;
        this.managementEmailAddress = managementEmailAddress;
    }

    @Override
    public ExternalAccountType getSupportedAccountType() {
        return ExternalAccountType.JFROG;
    }

    @Override
    public CreateExternalAccountResponse createExternalAccount(CreateExternalAccountRequest createExternalAccountRequest) {
        // Lowercasing maps "Acme" and "acme" to the same user, and the returned accountId is
        // always the lowercase form.
        String username = createExternalAccountRequest.getAccountName().toLowerCase();
        // The random password only satisfies user creation and is never returned; the caller
        // receives the token instead.
        String password = NanoIdUtils.randomNanoId();

        // Runs outside the try: if user creation fails there is nothing to remove, so the
        // exception propagates without a delete.
        var createUserResponse = createUserAccount(username, password, privateRepoGroupName);
        log.debug("Create user result is {}", createUserResponse);

        try {
            var createTokenResponse = createToken(username, privateRepoGroupName);
            log.debug("CreateToken response received for {}", username);

            // A missing access_token key throws a NullPointerException here, which the catch
            // handles like any token failure by deleting the user.
            return CreateExternalAccountResponse.builder()
                    .accountId(username)
                    .accountPassword(createTokenResponse.get("access_token").toString())
                    .build();
        } catch (Exception e) {
            // clean up the user account we just created
            log.error("Failed to create token.  Cleaning up the user account", e);
            deleteUserAccount(username);
            // Rethrows the original failure so the caller still sees why creation failed; if
            // deleteUserAccount throws first, that exception propagates instead.
            throw e;
        }
    }

    @Override
    public void destroyExternalAccount(String accountId) {
        try {
            // getUserAccount turns a 404 into an empty Optional, so destroying an account that is
            // already gone does nothing; any other error is logged and rethrown.
            getUserAccount(accountId).ifPresent(acct -> deleteUserAccount(accountId));
        } catch (Exception e) {
            log.error("Failed to delete the quay.io account with id {}", accountId, e);
            throw e;
        }
    }

    /**
     * Sends a PUT whose body is the string form of the Command, declared as JSON; the user gets no
     * UI access and no admin rights. Returns the raw response text, which the caller only logs.
     */
    protected String createUserAccount(String username, String password, String groupName) {
        var body = RestServiceClient.Command.of()
                .set("email", managementEmailAddress)
                .set("groups", List.of(groupName))
                .set("disableUIAccess", true)
                .set("admin", false)
                .set("password", password);

        var responseEntity = restClient.put()
                .uri(CREATE_USER_URI.expand(username))
                .accept(MediaType.APPLICATION_JSON)
                .contentType(MediaType.APPLICATION_JSON)
                .body(body.toString())
                .retrieve()
                .toEntity(String.class);

        // Checked only when JVM assertions are enabled; with no status handler set, retrieve()
        // already raises error statuses as exceptions.
        assert responseEntity.getStatusCode().is2xxSuccessful();

        return responseEntity.getBody();
    }

    protected Optional<Map<String, Object>> getUserAccount(String username) {
        var responseEntity = restClient.get()
                .uri(CREATE_USER_URI.expand(username))
                .accept(MediaType.APPLICATION_JSON)
                .retrieve()
                // A 404 (no such user) is answered, not thrown, so it yields an empty Optional below.
                .onStatus(HttpStatus.NOT_FOUND::isSameCodeAs, (request, response) -> {})
                .toEntity(new ParameterizedTypeReference<Map<String, Object>>() {});

        // A 2xx reply with no body also yields an empty Optional through ofNullable.
        return responseEntity.getStatusCode().is2xxSuccessful()
                ? Optional.ofNullable(responseEntity.getBody())
                : Optional.empty();
    }

    /**
     * Posts a form to the token endpoint and returns the parsed JSON map; createExternalAccount
     * reads its access_token entry.
     */
    protected Map<String, Object> createToken(String username, String groupName) {
        MultiValueMap<String, String> createTokenParameters = new LinkedMultiValueMap<>();
        createTokenParameters.add("username", username);
        // With the default group this sends "member-of-groups:taltenor-private-repo-access",
        // limiting the token to that group's rights.
        createTokenParameters.add("scope", "member-of-groups:%s".formatted(groupName));
        // The lifetime is sent in whole seconds: the default 1825 days gives 1825 × 86400 =
        // 157680000.
        createTokenParameters.add("expires_in", Long.toString(expireDuration.toSeconds()));

        // With the form content type, Spring's form converter writes the MultiValueMap body as
        // URL-encoded key=value pairs.
        var responseEntity = restClient.post()
                .uri(CREATE_TOKEN_URI.expand())
                .accept(MediaType.ALL)
                .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body(createTokenParameters)
                .retrieve()
                .toEntity(new ParameterizedTypeReference<Map<String, Object>>() {});

        assert responseEntity.getStatusCode().is2xxSuccessful();

        return responseEntity.getBody();
    }

    /**
     * Removes the user with a DELETE on the same path that created it; used both for cleanup after
     * a failed token and by destroyExternalAccount.
     */
    protected String deleteUserAccount(String username) {
        var responseEntity = restClient.delete()
                .uri(CREATE_USER_URI.expand(username))
                .retrieve()
                .toEntity(String.class);

        assert responseEntity.getStatusCode().is2xxSuccessful();

        return responseEntity.getBody();
    }

}
