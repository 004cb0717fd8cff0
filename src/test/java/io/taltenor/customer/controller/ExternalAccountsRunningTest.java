/*
 * Tests the external-accounts HTTP API of the running service end to end. Each test creates its
 * own software access through SoftwareAccessService and builds a user token whose grants name that
 * access. It then drives create, list, read, credentials and delete calls through the inherited
 * call helper and checks the JSON bodies and statuses. One test instead calls QuayAccountManager
 * directly against the quay endpoints under STANDIN_URL, and once with a mocked RestServiceClient.
 * Fresh software accesses and random name suffixes mean counts such as totalElements only ever see
 * the accounts of the current test.
 */
package io.taltenor.customer.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.common.util.RestServiceClient;
import io.taltenor.customer.RunningServiceTest;
import io.taltenor.customer.domain.externalaccount.CreateExternalAccountRequest;
import io.taltenor.customer.domain.externalaccount.quay.QuayAccountManager;
import io.taltenor.customer.domain.softwareaccess.SoftwareAccessService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** External accounts through the running service: the Quay and JFrog stand-ins, SSM, grants on the software access. */
class ExternalAccountsRunningTest extends RunningServiceTest {

    @Autowired
    SoftwareAccessService softwareAccessService;
    @Autowired
    QuayAccountManager quay;

    /**
     * Creates a new software access with a random UUID as its second argument and returns only its
     * id, so no two tests share accounts.
     */
    private UUID softwareAccess() {
        return softwareAccessService.create("h4-test", UUID.randomUUID()).getId();
    }

    /**
     * Adds one "software-access" grant per action, each on the path "software-access:<id>"; for
     * example, tokenOn(sa, "read", "create") yields two grants on the same path.
     */
    private static String tokenOn(UUID softwareAccessId, String... actions) {
        return userToken(null, Arrays.stream(actions)
                .map(action -> grant("software-access", action, "software-access:" + softwareAccessId)).toList());
    }

    /**
     * A null name leaves accountName out of the body, which the validation test relies on. Any
     * other name gets a random 8-character suffix, e.g. "Acme-J" becomes "Acme-J-1a2b3c4d", so
     * names never clash yet keep their prefix for the sort and startsWith checks.
     */
    private Answer create(String token, UUID softwareAccessId, String type, String name) {
        // Copied into a HashMap because Map.of is immutable and put may follow.
        Map<String, Object> body = new HashMap<>(Map.of("softwareAccessId", softwareAccessId, "externalAccountType", type));
        if (name != null) {
            body.put("accountName", name + "-" + UUID.randomUUID().toString().substring(0, 8));
        }
        return call("POST", "/external-accounts", token, body);
    }

    /**
     * path() yields missing nodes instead of null, so a page without _embedded gives an empty
     * list; the isEmpty assertions depend on this.
     */
    private static List<String> names(Answer page) {
        List<String> names = new ArrayList<>();
        page.json().path("_embedded").path("externalAccountList").forEach(a -> names.add(a.get("accountName").asText()));
        return names;
    }

    @Test
    void accountsAreCreatedListedReadAsCredentialsAndDeleted() throws Exception {
        UUID sa = softwareAccess();
        String token = tokenOn(sa, "read", "create", "update");
        JsonNode jfrog = create(token, sa, "JFROG", "Acme-J").json();
        JsonNode quay = create(token, sa, "QUAY_IO", "Acme-Q").json();
        create(token, sa, "JFROG", "Acme-J2");

        // The names sorted by accountName are "Acme-J-…", "Acme-J2-…" and "Acme-Q-…". '-' sorts
        // before '2' and 'J' before 'Q', so with size=2 the first page holds exactly the two JFROG
        // accounts while totalElements still counts all three.
        Answer firstPage = call("GET", "/external-accounts?softwareAccessId=" + sa + "&size=2&sort=accountName", token, null);
        assertThat(firstPage.json().at("/page/totalElements").asInt()).isEqualTo(3);
        assertThat(names(firstPage)).hasSize(2).allMatch(n -> n.startsWith("Acme-J"));
        assertThat(names(call("GET", "/external-accounts?softwareAccessId=" + sa + "&accountType=QUAY_IO", token, null)))
                .containsExactly(quay.get("accountName").asText());

        JsonNode read = call("GET", "/external-accounts/" + quay.get("id").asText(), token, null).json();
        // The Quay account id in secretValue is "taltenor+" followed by the lowercased
        // accountName.
        assertThat(read.at("/secretValue/accountId").asText()).isEqualTo("taltenor+" + quay.get("accountName").asText().toLowerCase());

        Answer credentials = call("POST", "/external-accounts/credentials", token, Map.of("ids", List.of(quay.get("id"), jfrog.get("id"))));
        // base64Encoded decodes to JSON whose "type" values, found at any depth under
        // SelfHostedCredentials, come in the order Account, Kubernetes, Account for the two ids
        // asked for.
        JsonNode decoded = JSON.readTree(Base64.getDecoder().decode(credentials.json().get("base64Encoded").asText()));
        assertThat(decoded.get("SelfHostedCredentials").findValuesAsText("type")).containsExactly("Account", "Kubernetes", "Account");

        // The delete answers 200, yet the account stays readable with deletedAt set, and the
        // listing afterwards counts only the two remaining accounts.
        assertThat(call("DELETE", "/external-accounts/" + jfrog.get("id").asText(), token, null).status()).isEqualTo(200);
        assertThat(call("GET", "/external-accounts/" + jfrog.get("id").asText(), token, null).json().get("deletedAt").isNull()).isFalse();
        assertThat(call("GET", "/external-accounts?softwareAccessId=" + sa, token, null).json().at("/page/totalElements").asInt()).isEqualTo(2);
    }

    @Test
    void quayRobotIsDestroyedByTheIdItsCreationReturnedAndAHushedCreationGoesNoFurther() {
        // The accountId returned here is "taltenor+<robot name>"; stripping that prefix gives the
        // robot name used in the robot URL below.
        var created = quay.createExternalAccount(CreateExternalAccountRequest.builder()
                .accountName("Acme-R-" + UUID.randomUUID().toString().substring(0, 8)).build());
        String robot = STANDIN_URL + "/quay/api/v1/organization/taltenor/robots/" + created.getAccountId().substring("taltenor+".length());
        assertThat(callUrl("GET", robot, "quay", null).status()).isEqualTo(200);

        // Destroying by the same accountId the creation returned makes the robot URL answer 400.
        quay.destroyExternalAccount(created.getAccountId());
        assertThat(callUrl("GET", robot, "quay", null).status()).isEqualTo(400);

        // a client whose calls all come back hushed (as a 429 does) returns no robot
        RestServiceClient hushed = mock(RestServiceClient.class);
        assertThatThrownBy(() -> new QuayAccountManager(hushed, STANDIN_URL + "/quay", "quay")
                .createExternalAccount(CreateExternalAccountRequest.builder().accountName("Acme-H").build()))
                .isInstanceOf(IllegalStateException.class);
        // The mock answers every call with Mockito defaults; creation must then throw, and verify
        // checks that the five-argument put was made exactly once.
        verify(hushed).put(any(), any(), any(), any(), any());
    }

    @Test
    void callersWithoutValidTokenOrGrantAreRefusedAndSeeOnlyGrantedAccounts() {
        UUID mine = softwareAccess();
        UUID other = softwareAccess();
        // A null path makes these grants domain-wide; this token is used to create accounts in
        // both software accesses.
        String admin = userToken(null, List.of(grant("software-access", "create", null), grant("software-access", "read", null)));
        JsonNode mineAccount = create(admin, mine, "JFROG", "Mine").json();
        JsonNode otherAccount = create(admin, other, "QUAY_IO", "Other").json();
        String reader = tokenOn(mine, "read");

        assertThat(call("GET", "/external-accounts", null, null).status()).isEqualTo(401);
        // A token with its last two characters cut off is refused with 401, just like a missing
        // one.
        assertThat(call("GET", "/external-accounts", reader.substring(0, reader.length() - 2), null).status()).isEqualTo(401);
        // The reader holds only "read", so a create is 403.
        assertThat(create(reader, mine, "JFROG", "Nope").status()).isEqualTo(403);

        // With no softwareAccessId filter, the reader's list holds only the account of the access
        // its grant names.
        assertThat(names(call("GET", "/external-accounts", reader, null))).containsExactly(mineAccount.get("accountName").asText());
        assertThat(names(call("GET", "/external-accounts?softwareAccessId=" + other, reader, null))).isEmpty();
        // a grant on the whole domain names no software access: the list shows nothing
        assertThat(names(call("GET", "/external-accounts", admin, null))).isEmpty();
        // Reading an account outside the grants, or deleting without an update grant, answers 404
        // rather than 403. A credentials request that mixes a granted id with a foreign one fails
        // as a whole with 404.
        assertThat(call("GET", "/external-accounts/" + otherAccount.get("id").asText(), reader, null).status()).isEqualTo(404);
        assertThat(call("DELETE", "/external-accounts/" + mineAccount.get("id").asText(), reader, null).status()).isEqualTo(404);
        assertThat(call("POST", "/external-accounts/credentials", reader,
                Map.of("ids", List.of(mineAccount.get("id"), otherAccount.get("id")))).status()).isEqualTo(404);
    }

    @Test
    void missingFieldsAndUnknownIdsAreAnsweredAsSuch() {
        UUID sa = softwareAccess();
        String token = tokenOn(sa, "read", "create", "update");
        // With accountName omitted, the first entry of the errors array carries the label
        // "accountName".
        assertThat(create(token, sa, "QUAY_IO", null).json().at("/errors/0/label").asText()).isEqualTo("accountName");
        // An empty ids list is a 400, while an unknown id on delete is a 404.
        assertThat(call("POST", "/external-accounts/credentials", token, Map.of("ids", List.of())).status()).isEqualTo(400);
        assertThat(call("DELETE", "/external-accounts/" + UUID.randomUUID(), token, null).status()).isEqualTo(404);
    }
}
