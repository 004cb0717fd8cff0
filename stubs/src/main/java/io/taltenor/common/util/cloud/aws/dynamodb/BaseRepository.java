/*
 * Replacement of the maker's common library (not the real thing): reads a DynamoDB table through
 * the AWS SDK v2 client. The table is named after the entity's simple class name; items are mapped
 * onto the entity with the given ObjectMapper.
 */
package io.taltenor.common.util.cloud.aws.dynamodb;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

public class BaseRepository<T, ID> {

    private final Supplier<DynamoDbClient> client;
    private final Class<T> type;
    private final ObjectMapper objectMapper;
    private final String tableName;

    public BaseRepository(Supplier<DynamoDbClient> client, Class<T> type, ObjectMapper objectMapper) {
        this.client = client;
        this.type = type;
        this.objectMapper = objectMapper;
        this.tableName = type.getSimpleName();
    }

    /** Every item of the table (a full scan, all pages). */
    public Collection<T> getAll() {
        return client.get().scanPaginator(b -> b.tableName(tableName)).items().stream()
                .map(item -> objectMapper.convertValue(plain(item), type))
                .toList();
    }

    private static Map<String, Object> plain(Map<String, AttributeValue> item) {
        Map<String, Object> map = new LinkedHashMap<>();
        item.forEach((k, v) -> map.put(k, plain(v)));
        return map;
    }

    private static Object plain(AttributeValue value) {
        return switch (value.type()) {
            case S -> value.s();
            case N -> new BigDecimal(value.n());
            case BOOL -> value.bool();
            case M -> plain(value.m());
            case L -> value.l().stream().map(BaseRepository::plain).toList();
            case SS -> value.ss();
            case NS -> value.ns().stream().map(BigDecimal::new).toList();
            default -> null;
        };
    }
}
