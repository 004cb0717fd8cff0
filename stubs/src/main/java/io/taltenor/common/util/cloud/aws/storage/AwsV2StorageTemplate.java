/*
 * Replacement of the maker's common library (not the real thing): StorageTemplate on one S3
 * bucket through the AWS SDK v2 client it is given.
 */
package io.taltenor.common.util.cloud.aws.storage;

import io.taltenor.common.util.cloud.storage.StorageTemplate;

import java.util.Optional;

import lombok.Builder;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

@Builder
public class AwsV2StorageTemplate implements StorageTemplate {

    private final S3Client client;
    private final String bucket;

    @Override
    public void put(String key, String content) {
        client.putObject(b -> b.bucket(bucket).key(key), RequestBody.fromString(content));
    }

    @Override
    public Optional<String> get(String key) {
        try {
            return Optional.of(client.getObjectAsBytes(b -> b.bucket(bucket).key(key)).asUtf8String());
        } catch (NoSuchKeyException e) {
            return Optional.empty();
        }
    }
}
