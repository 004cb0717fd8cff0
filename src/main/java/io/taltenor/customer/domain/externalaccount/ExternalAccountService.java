/*
 * Provisions, reads and removes external accounts by pairing a repository row with a credential
 * stored in Parameter Store. When an account is provisioned, the manager for its type creates the
 * account first. A repository row is then created, and the manager's response is saved as JSON
 * under a key built from the software access id, the account name and the type. Every read path
 * passes accounts through injectStoredSecret, which copies the stored value onto the object.
 * buildSelfHostedCredentials depends on that value and turns it into a Base64 bundle. Delete
 * reverses provisioning: manager, then parameter, then repository.
 */
package io.taltenor.customer.domain.externalaccount;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import io.taltenor.common.util.cloud.parameterstore.ParameterStoreTemplate;
import io.taltenor.common.util.jdbc.sql.WhereClause;
import io.taltenor.common.util.rest.errors.ProblemDetailsException;
import io.taltenor.common.util.rest.errors.ResourceNotFoundException;
import io.taltenor.customer.domain.customerprofile.CustomerProfileService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class ExternalAccountService {
    // the key format used when storing credentials in Parameter Store for external accounts

    private static final String SECRET_KEY_FORMAT = "/external-account/%s-%s-%s";
    /**
     * The two messages are formatted with the parameter key, so logs and errors name the key that
     * failed.
     */
    private static final String UNABLE_TO_STORE_SECRET = "Unable to store external account secret '%s' in parameter store";
    private static final String UNABLE_TO_RETRIEVE_SECRET = "Unable to retrieve external account secret '%s' from parameter store";
    /**
     * Used for both missing and inaccessible ids, so a caller cannot tell which of the two
     * applies.
     */
    private static final String ERROR_MESSAGE = "One or more ExternalAccount IDs not found or not accessible: ";
    /**
     * Writes YAML with no leading document marker and quotes only where needed, and is used only
     * for the Kubernetes secret text.
     */
    private static final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES));

    private final ExternalAccountRepository repository;
    /**
     * Built once in the constructor, keyed by the type each manager reports. Collectors.toMap
     * throws IllegalStateException if two managers report the same type, so startup fails on
     * duplicates.
     */
    private final Map<ExternalAccountType, ExternalAccountManager> managers;
    private final ObjectMapper objectMapper;
    private final ParameterStoreTemplate parameterStoreTemplate;
    private final Environment environment;

    public ExternalAccountService(
            ExternalAccountRepository repository,
            Set<ExternalAccountManager> externalAccountManagers,
            ObjectMapper objectMapper,
            ParameterStoreTemplate parameterStoreTemplate,
            Environment environment) {
        this.repository = repository;
        this.managers = externalAccountManagers.stream().collect(
                Collectors.toMap(ExternalAccountManager::getSupportedAccountType, Function.identity()));
        this.objectMapper = objectMapper;
        this.parameterStoreTemplate = parameterStoreTemplate;
        this.environment = environment;
    }

    public Page<ExternalAccount> find(
            FindExternalAccount find,
            WhereClause authConstraints,
            Pageable pageable
    ) {
        var results = repository.find(find, authConstraints, pageable);
        // injectStoredSecret sets the value on each account in place, so the page it returns
        // carries the secrets.
        results.forEach(this::injectStoredSecret);
        return results;
    }

    public Set<ExternalAccount> find(FindExternalAccount findBy) {
        var results = repository.find(findBy);
        results.forEach(this::injectStoredSecret);
        return results;
    }

    public Optional<ExternalAccount> get(UUID id) {
        // Deleted accounts come back without a secret, because injectStoredSecret skips them.
        return repository.getById(id).map(this::injectStoredSecret);
    }

    public ExternalAccount getById(UUID id) {
        // The same as get, but an absent row becomes ResourceNotFoundException.
        return get(id).orElseThrow(() -> new ResourceNotFoundException(id));
    }


    protected ExternalAccount create(
            UUID softwareAccessId,
            ExternalAccountType accountType,
            String accountName,
            UUID createdBy
    ) {
        return repository.create(softwareAccessId, accountType, accountName, createdBy);
    }

    @Transactional
    public ExternalAccount provisionAccount(
            String accountName,
            CustomerProfileService.CustomerProfileType customerProfileType,
            UUID softwareAccessId,
            ExternalAccountType accountType,
            UUID createdBy
    ) {
        log.debug("Provisioning external account {}:{} for softwareAccessId={}", accountName, customerProfileType.name(), softwareAccessId);

        ExternalAccountManager manager = managers.get(accountType);

        // The external account is created before the row exists, because its response is the
        // secret stored below.
        var createResponse = manager.createExternalAccount(
                CreateExternalAccountRequest.builder()
                        .accountName(accountName)
                        .customerProfileType(customerProfileType)
                        .build()
        );

        var externalAccount = this.create(softwareAccessId, accountType, accountName, createdBy);
        try {
            // The whole create response is stored as JSON; buildCredentialEntries later reads its
            // accountId and accountPassword fields.
            var storedSecretValue = objectMapper.writeValueAsString(createResponse);
            // The key comes from the new row, so getKey throws IllegalStateException if the row
            // has no account name.
            saveSecretValue(getKey(externalAccount), storedSecretValue, createdBy);
            return externalAccount;
        } catch (JsonProcessingException e){
            throw new IllegalStateException(e);
        }

    }

    public SelfHostedCredentialsResponse buildSelfHostedCredentials(
            List<UUID> requestedIds,
            Predicate<UUID> softwareAccessAuthCheck
    ) {
        // Set.copyOf removes duplicates for the lookup and the checks, and it throws
        // NullPointerException on a null id. The output below still follows requestedIds.
        var idSet = Set.copyOf(requestedIds);
        var accounts = repository.find(
                FindExternalAccount.by().ids(idSet).build()
        );

        // Validate all IDs exist and are accessible
        var foundIds = accounts.stream()
                .map(ExternalAccount::getId)
                .collect(Collectors.toSet());

        // Requested ids with no matching row.
        Set<UUID> notFound = idSet.stream()
                .filter(id -> !foundIds.contains(id))
                .collect(Collectors.toSet());

        // Rows that exist but whose software access id fails the caller's check.
        Set<UUID> notAccessible = accounts.stream()
                .filter(a -> !softwareAccessAuthCheck.test(a.getSoftwareAccessId()))
                .map(ExternalAccount::getId)
                .collect(Collectors.toSet());

        // Both groups are reported together as a 404. For example, if A is missing and B is
        // denied, the detail reads the message with [A] and then the message again with [B].
        if (!notFound.isEmpty() || !notAccessible.isEmpty()) {
            var detail = new StringBuilder();
            if (!notFound.isEmpty()) {
                detail.append(ERROR_MESSAGE).append(notFound).append(".");
            }
            if (!notAccessible.isEmpty()) {
                detail.append(ERROR_MESSAGE).append(notAccessible).append(".");
            }
            throw new ProblemDetailsException(
                    ProblemDetail.forStatusAndDetail(HttpStatus.NOT_FOUND, detail.toString())
            );
        }

        // Inject stored secrets so buildCredentialEntries can read them
        accounts.forEach(this::injectStoredSecret);

        // Index by ID, preserve request order
        var externalAccountIdMap = accounts.stream()
                .collect(Collectors.toMap(ExternalAccount::getId, Function.identity()));

        // After validation, every requested id is in the map, so orElseThrow cannot fire. A
        // duplicated id in requestedIds, as in [A, A], yields A's entries twice in request order.
        var credentials = requestedIds.stream()
                .map(id -> Optional.ofNullable(externalAccountIdMap.get(id)).orElseThrow())
                .flatMap(account -> buildCredentialEntries(account).stream())
                .toList();
        try {
            // The entries are wrapped under the key SelfHostedCredentials and serialized to JSON.
            // That JSON is Base64-encoded from UTF-8 bytes for the response.
            var credentialsJson = objectMapper.writeValueAsString(Map.of("SelfHostedCredentials", credentials));
            var base64Encoded = Base64.getEncoder().encodeToString(credentialsJson.getBytes(StandardCharsets.UTF_8));
            return SelfHostedCredentialsResponse.builder()
                    .base64Encoded(base64Encoded)
                    .build();
        }catch (JsonProcessingException e) {
            throw new IllegalStateException("Failed to serialize self-hosted credentials", e);
        }
    }

    /**
     * Yields one Account entry, plus a Kubernetes entry for QUAY_IO. It requires
     * injectStoredSecret to have run first; if the parameter was missing, the value is null and
     * this throws.
     */
    private List<SelfHostedCredential> buildCredentialEntries(ExternalAccount account) {
        var secretValue = account.getSecretValue();
         if (secretValue == null) {
             throw new IllegalStateException(
                     "Secret value not found for ExternalAccount %s".formatted(account.getId()));
         }

        var entries = new ArrayList<SelfHostedCredential>();
        var accountLabel = mapAccountLabel(account.getAccountType());

        // Account entry
        var accountName = secretValue.path("accountId").asText();
        var accountSecret = secretValue.path("accountPassword").asText();
        entries.add(SelfHostedCredential.builder()
                .account(accountLabel)
                .type("Account")
                .secret(Map.of("accountName", accountName, "accountSecret", accountSecret))
                .build());

        // QuayIO gets an additional Kubernetes entry
        if (account.getAccountType() == ExternalAccountType.QUAY_IO) {
            entries.add(SelfHostedCredential.builder()
                    .account(accountLabel)
                    .type("Kubernetes")
                    .secret(Map.of("kubernetesConfig", buildKubernetesYaml(secretValue)))
                    .build());
        }

        return entries;
    }

    private String mapAccountLabel(ExternalAccountType type) {
        // A switch expression over an enum with no default must cover every constant, so a new
        // ExternalAccountType will not compile until it is mapped here.
        return switch (type) {
            case QUAY_IO -> "QuayIO";
            case JFROG -> "Jfrog";
            case NFDEMO -> "NFDemo";
        };
    }

    /**
     * Builds a Kubernetes dockerconfigjson Secret for quay.io. The auth value is Base64 of
     * "accountId:accountPassword" (for example, u and p give "u:p" and then "dTpw"). That auth
     * sits inside a JSON auths map, and the whole JSON is Base64-encoded again into the data
     * field.
     */
    private String buildKubernetesYaml(JsonNode secretValue) {
        try {
            var encoder = Base64.getEncoder();
            var authString = encoder.encodeToString(
                    "%s:%s".formatted(
                            secretValue.path("accountId").asText(),
                            secretValue.path("accountPassword").asText()
                    ).getBytes(StandardCharsets.UTF_8));

            var dockerConfigJson = objectMapper.writeValueAsString(Map.of("auths", Map.of(
                    "quay.io", Map.of("auth", authString, "email", "")
            )));
            var dockerConfigBase64 = encoder.encodeToString(dockerConfigJson.getBytes(StandardCharsets.UTF_8));

            // LinkedHashMap keeps insertion order, so the YAML lists apiVersion, kind, type,
            // metadata and data in that order.
            var k8sSecret = new java.util.LinkedHashMap<String, Object>();
            k8sSecret.put("apiVersion", "v1");
            k8sSecret.put("kind", "Secret");
            k8sSecret.put("type", "kubernetes.io/dockerconfigjson");

            var metadata = new java.util.LinkedHashMap<String, String>();
            metadata.put("name", "taltenor-pull-secret");
            k8sSecret.put("metadata", metadata);

            var data = new java.util.LinkedHashMap<String, String>();
            data.put(".dockerconfigjson", dockerConfigBase64);
            k8sSecret.put("data", data);

            return yamlMapper.writeValueAsString(k8sSecret);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Failed to build Kubernetes secret", e);
        }
    }

    @Transactional
    public ExternalAccount delete(ExternalAccount existing, UUID deletedBy) {

        // if it is already deleted
        if(existing.getDeletedAt() != null){
            return existing;
        }
        log.debug("Deleting external account {}:{} for softwareAccessId={}", existing.getAccountName(), existing.getAccountType().name(), existing.getSoftwareAccessId());
        // Accounts without a name skip the external and parameter steps, since getKey would throw
        // for them, and only the repository delete runs.
        if(existing.getAccountName() != null) {
            // destroy the external account
            ExternalAccountManager manager = managers.get(existing.getAccountType());
            // An exception from the manager stops the delete and reaches the caller. A failure to
            // remove the parameter is only logged, so the repository delete still runs.
            manager.destroyExternalAccount(existing.getAccountName());
            // remove the secret from Parameter Store
            deleteSecretValue(getKey(existing));
        }

        return repository.delete(existing, deletedBy);
    }

    private ExternalAccount injectStoredSecret(ExternalAccount externalAccount) {
        // Null and deleted accounts pass through untouched, so their secret value is never loaded.
        if (externalAccount == null || externalAccount.getDeletedAt() != null) {
            return externalAccount;
        }

        // When the parameter is absent, secretValue keeps whatever it held before, and
        // getSecretValue has already logged a warning.
        getSecretValue(getKey(externalAccount)).ifPresent(secretValue -> {
            try {
                externalAccount.setSecretValue(objectMapper.readTree(secretValue));
            }
            // fall back to plain text when the stored value is not JSON
            catch (JsonProcessingException exception){
                externalAccount.setSecretValue(new TextNode(secretValue));
            }
        });

        return externalAccount;
    }

    private void saveSecretValue(String secretKey, String secretValue, UUID identityId) {
        // The parameter is tagged with the platform, the active Spring profiles joined by ":"
        // (profiles prod and eu give "prod:eu"), and the identity that created it. An empty result
        // becomes IllegalStateException.
        var parameter = parameterStoreTemplate.createParameter(
                secretKey,
                secretValue,
                true,
                Map.of(
                        "nf_platform", "customer-management",
                        "nf_environment", String.join(":", environment.getActiveProfiles()),
                        "nf_identity_id", identityId.toString()
                )
        ).orElseThrow(() -> new IllegalStateException(UNABLE_TO_STORE_SECRET.formatted(secretKey)));

        log.debug("Created new parameter {} for secret {}", parameter, secretKey);
    }

    private void deleteSecretValue(String secretKey){
        try {
            // Any exception is caught and logged, which lets delete continue to the repository
            // step.
            parameterStoreTemplate.deleteParameter(secretKey);
        } catch (Exception e) {
            log.warn("Failed to delete {} from Parameter Store, will proceed but the parameter should be deleted manually", secretKey);
        }
    }

    private Optional<String> getSecretValue(String secretKey){
        // A missing parameter logs a warning and stays an empty Optional, which callers treat as
        // having no secret.
        return parameterStoreTemplate.getRawParameter(secretKey).or(() -> {
            log.warn(UNABLE_TO_RETRIEVE_SECRET.formatted(secretKey));
            return Optional.empty();
        });
    }

    /**
     * Non-alphanumeric characters are removed from the name. For example, id X, name "my-acct.1"
     * and QUAY_IO give "/external-account/X-myacct1-QUAY_IO", so names that differ only in such
     * characters map to the same key.
     */
    private static String getKey(ExternalAccount externalAccount){
        if (externalAccount.getAccountName() == null) {
            throw new IllegalStateException("Cannot store the account secret without an accountName");
        }
        return SECRET_KEY_FORMAT.formatted(
                externalAccount.getSoftwareAccessId(),
                externalAccount.getAccountName().replaceAll("[^a-zA-Z0-9]", ""),
                externalAccount.getAccountType().name()
        );
    }
}
