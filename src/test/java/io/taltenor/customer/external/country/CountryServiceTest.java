/*
 * Checks the country cache against the DynamoDB-compatible table the running service reads:
 * lookups by code, ordering by name, a reload after the table changes, and that a failed reload
 * leaves the earlier entries in place. The first test writes rows over HTTP with putCountry and
 * then calls updateCountryCache directly instead of waiting for the schedule. The second test
 * builds its own service on a mocked repository.
 */
package io.taltenor.customer.external.country;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.taltenor.common.util.cloud.aws.dynamodb.BaseRepository;
import io.taltenor.customer.RunningServiceTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The enabled countries, read from the DynamoDB stand-in at start and again on the cron. */
class CountryServiceTest extends RunningServiceTest {

    @Autowired CountryService countries;

    @Test
    void enabledCountriesAreLoadedAtStartAndReloadedOnTheCron() throws Exception {
        // Lookups are expected to ignore case, since lower-case "de" here and "xk" below find rows
        // whose codes are written in upper case.
        assertThat(countries.getByCode("de")).map(Country::getName).contains("Germany");
        assertThat(countries.getByCode("CU")).isEmpty();   // disabled in the table
        // The order is checked with String.compareTo on names, which is case-sensitive.
        assertThat(countries.getAll()).isSortedAccordingTo((a, b) -> a.getName().compareTo(b.getName()));
        assertThat(countries.getByCode("XK")).isEmpty();

        // The test ends by writing XK back as disabled, so the shared table keeps the row but
        // later lookups still find nothing.
        putCountry("XK", "Kosovo", true);
        countries.updateCountryCache();

        assertThat(countries.getByCode("xk")).map(Country::getName).contains("Kosovo");

        // Disabling a row must drop its code from the cache on reload, while the other countries,
        // such as DE, stay.
        putCountry("XK", "Kosovo", false);
        countries.updateCountryCache();
        assertThat(countries.getByCode("XK")).isEmpty();
        assertThat(countries.getByCode("DE")).isPresent();
    }

    @Test
    @SuppressWarnings("unchecked")
    void aFailedReloadKeepsTheCountriesLoadedBefore() {
        // The first getAll call answers the constructor's load, which must happen for "de" to
        // resolve without a reload. The second call throws during updateCountryCache.
        BaseRepository<Country, String> table = mock(BaseRepository.class);
        when(table.getAll()).thenReturn(List.of(new Country("DE", "Germany", true)))
                .thenThrow(new IllegalStateException("table unreachable"));
        CountryService service = new CountryService(table);

        // The repository's exception is expected to escape unchanged, with its message.
        assertThatThrownBy(service::updateCountryCache).hasMessage("table unreachable");
        assertThat(service.getByCode("de")).map(Country::getName).contains("Germany");
    }

    private static void putCountry(String code, String name, boolean enabled) throws Exception {
        // DynamoDB JSON format wraps each attribute in its type, "S" for string and "BOOL" for
        // boolean. Values are inserted without escaping.
        String item = "{\"TableName\":\"Country\",\"Item\":{\"code\":{\"S\":\"%s\"},\"name\":{\"S\":\"%s\"},\"enabled\":{\"BOOL\":%s}}}"
                .formatted(code, name, enabled);
        // X-Amz-Target selects the PutItem operation of the DynamoDB JSON protocol, which uses the
        // application/x-amz-json-1.0 content type.
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(STANDIN_URL + "/aws"))
                .header("X-Amz-Target", "DynamoDB_20120810.PutItem").header("Content-Type", "application/x-amz-json-1.0")
                .POST(HttpRequest.BodyPublishers.ofString(item)).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(answer.statusCode()).isEqualTo(200);
    }
}
