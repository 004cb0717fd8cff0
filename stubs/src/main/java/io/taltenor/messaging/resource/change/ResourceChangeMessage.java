/*
 * Replacement of the maker's messaging library (not the real thing): the JSON message telling
 * that a resource was created, updated or deleted.
 */
package io.taltenor.messaging.resource.change;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourceChangeMessage {

    private String resourceType;
    private UUID resourceId;
    private ChangeType changeType;

    public enum ChangeType {
        CREATED,
        UPDATED,
        DELETED
    }
}
