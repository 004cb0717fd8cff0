/*
 * Supplies the storage beans: a JDBC repository over the application's DataSource, a retry
 * template for SQL deadlocks, and a DynamoDB client that backs a repository of Country records.
 * Transaction management is switched on here for @Transactional methods.
 */
package io.taltenor.customer.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.common.util.cloud.aws.dynamodb.BaseRepository;
import io.taltenor.common.util.jdbc.GeneralDatabaseRepository;
import io.taltenor.common.util.jdbc.RepositoryUtil;
import io.taltenor.customer.external.country.Country;

import java.time.Duration;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;

@Configuration
@EnableTransactionManagement
public class DataSourceConfiguration {

    @Bean
    public GeneralDatabaseRepository generalDatabaseRepository(DataSource sqlDataSource) {
        return new GeneralDatabaseRepository(sqlDataSource);
    }

    /**
     * With the defaults, the deadlock retry count is 3 and the backoff is 1000; the backoff
     * property is read as milliseconds, so 1000 becomes one second between tries.
     */
    @Bean
    public RetryTemplate sqlRetryTemplate(@Value("${io.taltenor.customer.domain.deadlockRetryCount:3}") final int deadlockRetryCount,
                                          @Value("${io.taltenor.customer.domain.deadlockRetryBackoffPeriod:1000}") final long deadlockBackoffPeriod) {
        return RepositoryUtil.sqlRetryTemplate(deadlockRetryCount, Duration.ofMillis(deadlockBackoffPeriod));
    }

    /**
     * The region name comes from the AWS_REGION property or environment variable, falling back to
     * us-east-1 when unset; no credentials are set on the builder, so the SDK's default credential
     * lookup applies.
     */
    @Bean
    public DynamoDbClient getClient(@Value("${AWS_REGION:us-east-1}") final String regionName) {
        Region region =  Optional.ofNullable(Region.of(regionName)).orElse(Region.US_EAST_1);
        return DynamoDbClient.builder().region(region).build();
    }


    @Bean
    @Profile("!test")
    public BaseRepository<Country, String> countryBaseRepository(DynamoDbClient dynamoDbClient, ObjectMapper objectMapper) {
        // The repository receives the client through a supplier and maps Country items with the
        // shared ObjectMapper.
        return new BaseRepository<>(() -> dynamoDbClient, Country.class, objectMapper);
    }
}
