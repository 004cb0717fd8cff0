/*
 * Replacement of the maker's common library (not the real thing): ParameterStoreTemplate on AWS
 * SSM Parameter Store through the AWS SDK v2 client. The endpoint is the SDK's own setting.
 */
package io.taltenor.common.util.cloud.aws.parameterstore;

import io.taltenor.common.util.cloud.parameterstore.ParameterStoreTemplate;

import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ssm.SsmClient;
import software.amazon.awssdk.services.ssm.model.ParameterNotFoundException;
import software.amazon.awssdk.services.ssm.model.ParameterType;
import software.amazon.awssdk.services.ssm.model.Tag;

@Slf4j
public class AwsV2ParameterStoreTemplate implements ParameterStoreTemplate {

    private final SsmClient client;

    public AwsV2ParameterStoreTemplate(String awsRegion, int maxRetryAttempts) {
        this.client = SsmClient.builder()
                .region(Region.of(awsRegion))
                .overrideConfiguration(o -> o.retryStrategy(r -> r.maxAttempts(maxRetryAttempts)))
                .build();
    }

    @Override
    public Optional<Long> createParameter(String name, String value, boolean secure, Map<String, String> tags) {
        try {
            return Optional.of(client.putParameter(b -> b.name(name)
                    .value(value)
                    .type(secure ? ParameterType.SECURE_STRING : ParameterType.STRING)
                    .tags(tags.entrySet().stream()
                            .map(e -> Tag.builder().key(e.getKey()).value(e.getValue()).build())
                            .toList()))
                    .version());
        } catch (SdkException e) {
            log.error("Could not create parameter {}", name, e);
            return Optional.empty();
        }
    }

    @Override
    public void deleteParameter(String name) {
        client.deleteParameter(b -> b.name(name));
    }

    @Override
    public Optional<String> getRawParameter(String name) {
        try {
            return Optional.of(client.getParameter(b -> b.name(name).withDecryption(true)).parameter().value());
        } catch (ParameterNotFoundException e) {
            return Optional.empty();
        }
    }
}
