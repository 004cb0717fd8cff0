/*
 * STAND-IN PROGRAM, not the real thing: stands in for the two AWS APIs the service uses, told
 * apart by the X-Amz-Target header as the AWS SDK sends them:
 *  - DynamoDB (JSON 1.0, "DynamoDB_20120810.<Operation>"): Scan, GetItem, Query (one equality
 *    key condition) and PutItem (adds the item or replaces the one with its key) over tables loaded
 *    from classpath files standin/<Table>.json, a JSON array of items; table names match without
 *    regard to case. The only table is "Country" (key "code"), the countries the service offers.
 *  - SSM Parameter Store (JSON 1.1, "AmazonSSM.<Operation>"): PutParameter, GetParameter,
 *    GetParameters, DeleteParameter, DeleteParameters, AddTagsToResource, ListTagsForResource.
 *    SecureString values are kept as given and shown only with WithDecryption.
 * Request signatures are not checked. All state is held in memory.
 * Served under the context /aws, so the SDK endpoint override is http://127.0.0.1:8089/aws.
 */
package io.taltenor.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes each POST by its X-Amz-Target prefix to dynamoDb or ssm, which read and change the
 * in-memory tables, parameters and tags and answer in the matching AWS JSON version, with every
 * failure built by awsError as a 400 carrying __type and message. The Country table is loaded at
 * construction, and attribute() turns each plain JSON item into attribute-value form.
 */
public class AwsStandIn extends RestStandIn {

    private static final String DYNAMODB = "DynamoDB_20120810.";
    private static final String SSM = "AmazonSSM.";
    private static final Pattern KEY_CONDITION = Pattern.compile("\\s*(#?\\w+)\\s*=\\s*(:\\w+)\\s*");

    private record Table(String key, List<ObjectNode> items) {
    }

    private final Map<String, Table> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** Parameters by name. */
    private final Map<String, ObjectNode> parameters = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> tags = new LinkedHashMap<>();

    public AwsStandIn() {
        loadTable("Country", "code");
    }

    private void loadTable(String name, String key) {
        try (InputStream in = AwsStandIn.class.getResourceAsStream("/standin/" + name + ".json")) {
            if (in == null) {
                throw new IllegalStateException("classpath file standin/" + name + ".json is missing");
            }
            List<ObjectNode> items = new ArrayList<>();
            for (JsonNode item : StandIn.JSON.readTree(in)) {
                items.add((ObjectNode) attribute(item).get("M"));
            }
            tables.put(name, new Table(key, items));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON value as a DynamoDB attribute value. */
    private static ObjectNode attribute(JsonNode value) {
        ObjectNode attribute = object();
        if (value.isTextual()) {
            attribute.put("S", value.asText());
        } else if (value.isBoolean()) {
            attribute.put("BOOL", value.asBoolean());
        } else if (value.isNumber()) {
            attribute.put("N", value.asText());
        } else if (value.isArray()) {
            ArrayNode list = attribute.putArray("L");
            value.forEach(element -> list.add(attribute(element)));
        } else if (value.isObject()) {
            ObjectNode map = attribute.putObject("M");
            value.properties().forEach(e -> map.set(e.getKey(), attribute(e.getValue())));
        } else {
            attribute.put("NULL", true);
        }
        return attribute;
    }

    @Override
    public synchronized StandIn.Response handle(StandIn.Request r) throws Exception {
        String target = r.header("x-amz-target");
        if (!r.method().equals("POST") || target == null) {
            return null;
        }
        if (target.startsWith(DYNAMODB)) {
            return dynamoDb(target.substring(DYNAMODB.length()), r.json());
        }
        if (target.startsWith(SSM)) {
            return ssm(target.substring(SSM.length()), r.json());
        }
        return awsError("1.1", "UnknownOperationException", "unknown operation " + target);
    }

    private StandIn.Response dynamoDb(String operation, JsonNode body) {
        Table table = tables.get(text(body, "TableName"));
        if (table == null) {
            return awsError("1.0", "com.amazonaws.dynamodb.v20120810#ResourceNotFoundException",
                    "Requested resource not found: Table: " + text(body, "TableName") + " not found");
        }
        ObjectNode result = object();
        switch (operation) {
            case "Scan" -> {
                if (body.has("FilterExpression") || body.has("ScanFilter")) {
                    return awsError("1.0", "com.amazonaws.dynamodb.v20120810#ValidationException",
                            "the stand-in does not filter scans");
                }
                int start = 0;
                if (body.has("ExclusiveStartKey")) {
                    JsonNode startKey = body.get("ExclusiveStartKey").get(table.key());
                    // Items come back in file order, with replaced items moved to the end, whereas
                    // DynamoDB scans in its own partition order; pages also stop only at Limit,
                    // with no size cap per page as DynamoDB has.
                    while (start < table.items().size() && !table.items().get(start).get(table.key()).equals(startKey)) {
                        start++;
                    }
                    start++;
                }
                int end = (int) Math.min(table.items().size(), (long) start + body.path("Limit").asInt(Integer.MAX_VALUE));
                ArrayNode items = result.putArray("Items");
                for (int i = Math.min(start, end); i < end; i++) {
                    items.add(table.items().get(i).deepCopy());
                }
                result.put("Count", items.size()).put("ScannedCount", items.size());
                if (end < table.items().size()) {
                    result.putObject("LastEvaluatedKey").set(table.key(), table.items().get(end - 1).get(table.key()).deepCopy());
                }
            }
            case "GetItem" -> {
                JsonNode key = body.path("Key").get(table.key());
                table.items().stream().filter(item -> item.get(table.key()).equals(key)).findFirst()
                        .ifPresent(item -> result.set("Item", item.deepCopy()));
            }
            case "Query" -> {
                // DynamoDB accepts only key attributes in a key condition and rejects others with
                // a ValidationException, while this matches the named attribute on any item, key
                // or not, and ignores any index name.
                Matcher condition = KEY_CONDITION.matcher(String.valueOf(text(body, "KeyConditionExpression")));
                if (!condition.matches()) {
                    return awsError("1.0", "com.amazonaws.dynamodb.v20120810#ValidationException",
                            "the stand-in takes one key condition of the form 'name = :value'");
                }
                String attribute = condition.group(1).startsWith("#")
                        ? text(body.path("ExpressionAttributeNames"), condition.group(1)) : condition.group(1);
                JsonNode value = body.path("ExpressionAttributeValues").get(condition.group(2));
                ArrayNode items = result.putArray("Items");
                table.items().stream().filter(item -> item.has(String.valueOf(attribute)) && item.get(attribute).equals(value))
                        .forEach(item -> items.add(item.deepCopy()));
                result.put("Count", items.size()).put("ScannedCount", items.size());
            }
            case "PutItem" -> {
                if (!(body.get("Item") instanceof ObjectNode item) || !item.has(table.key())) {
                    return awsError("1.0", "com.amazonaws.dynamodb.v20120810#ValidationException",
                            "One of the required keys was not given a value");
                }
                table.items().removeIf(existing -> existing.get(table.key()).equals(item.get(table.key())));
                table.items().add(item.deepCopy());
            }
            default -> {
                return awsError("1.0", "com.amazonaws.dynamodb.v20120810#UnknownOperationException",
                        "the stand-in does not do " + operation);
            }
        }
        return new StandIn.Response(200, result, "application/x-amz-json-1.0");
    }

    private StandIn.Response ssm(String operation, JsonNode body) {
        ObjectNode result = object();
        String name = text(body, "Name");
        switch (operation) {
            case "PutParameter" -> {
                ObjectNode existing = parameters.get(name);
                boolean overwrite = body.path("Overwrite").asBoolean(false);
                if (name == null || text(body, "Value") == null) {
                    return awsError("1.1", "ValidationException", "Name and Value are required");
                }
                if (existing != null && !overwrite) {
                    return awsError("1.1", "ParameterAlreadyExists", "The parameter already exists. To overwrite this value, "
                            + "set the overwrite option in the request to true.");
                }
                if (overwrite && body.has("Tags")) {
                    return awsError("1.1", "ValidationException", "Invalid request: tags and overwrite can't be used together.");
                }
                String type = text(body, "Type") != null ? text(body, "Type") : existing != null ? text(existing, "Type") : "String";
                long version = existing == null ? 1 : existing.get("Version").asLong() + 1;
                String arnName = name.startsWith("/") ? name : "/" + name;
                // The ARN always carries the region us-east-1 and one fixed account number, unlike
                // SSM, which uses the caller's region and account.
                parameters.put(name, object().put("Name", name).put("Type", type).put("Value", text(body, "Value"))
                        .put("Version", version).put("LastModifiedDate", Instant.now().toEpochMilli() / 1000.0)
                        .put("ARN", "arn:aws:ssm:us-east-1:000000000000:parameter" + arnName).put("DataType", "text"));
                Map<String, String> parameterTags = tags.computeIfAbsent(name, n -> new LinkedHashMap<>());
                body.path("Tags").forEach(tag -> parameterTags.put(text(tag, "Key"), text(tag, "Value")));
                result.put("Version", version).put("Tier", "Standard");
            }
            case "GetParameter" -> {
                ObjectNode parameter = parameters.get(name);
                if (parameter == null) {
                    return awsError("1.1", "ParameterNotFound", "Parameter " + name + " not found.");
                }
                result.set("Parameter", shown(parameter, body.path("WithDecryption").asBoolean(false)));
            }
            case "GetParameters" -> {
                ArrayNode found = result.putArray("Parameters");
                ArrayNode invalid = result.putArray("InvalidParameters");
                body.path("Names").forEach(n -> {
                    ObjectNode parameter = parameters.get(n.asText());
                    if (parameter == null) {
                        invalid.add(n.asText());
                    } else {
                        found.add(shown(parameter, body.path("WithDecryption").asBoolean(false)));
                    }
                });
            }
            case "DeleteParameter" -> {
                if (parameters.remove(name) == null) {
                    return awsError("1.1", "ParameterNotFound", "Parameter " + name + " not found.");
                }
                tags.remove(name);
            }
            case "DeleteParameters" -> {
                ArrayNode deleted = result.putArray("DeletedParameters");
                ArrayNode invalid = result.putArray("InvalidParameters");
                body.path("Names").forEach(n -> {
                    tags.remove(n.asText());
                    (parameters.remove(n.asText()) == null ? invalid : deleted).add(n.asText());
                });
            }
            case "AddTagsToResource", "ListTagsForResource" -> {
                String id = text(body, "ResourceId");
                // SSM also tags documents, maintenance windows and other resource types, but this
                // stub accepts only Parameter and answers InvalidResourceId for the rest.
                if (!"Parameter".equals(text(body, "ResourceType")) || !parameters.containsKey(id)) {
                    return awsError("1.1", "InvalidResourceId", "The resource ID \"" + id + "\" is not valid.");
                }
                if (operation.equals("AddTagsToResource")) {
                    body.path("Tags").forEach(tag -> tags.get(id).put(text(tag, "Key"), text(tag, "Value")));
                } else {
                    ArrayNode list = result.putArray("TagList");
                    tags.get(id).forEach((key, value) -> list.addObject().put("Key", key).put("Value", value));
                }
            }
            default -> {
                return awsError("1.1", "UnknownOperationException", "the stand-in does not do " + operation);
            }
        }
        return new StandIn.Response(200, result, "application/x-amz-json-1.1");
    }

    /** The parameter as GetParameter shows it; a SecureString stays encoded without decryption. */
    private static ObjectNode shown(ObjectNode parameter, boolean decrypt) {
        ObjectNode shown = parameter.deepCopy();
        if ("SecureString".equals(text(parameter, "Type")) && !decrypt) {
            // Without decryption SSM returns the encrypted ciphertext of a SecureString, while
            // this stub returns the Base64 of the plain value, which decodes straight back to it.
            shown.put("Value", Base64.getEncoder().encodeToString(text(parameter, "Value").getBytes(StandardCharsets.UTF_8)));
        }
        return shown;
    }

    private static StandIn.Response awsError(String jsonVersion, String type, String message) {
        return new StandIn.Response(400, object().put("__type", type).put("message", message),
                "application/x-amz-json-" + jsonVersion);
    }
}
