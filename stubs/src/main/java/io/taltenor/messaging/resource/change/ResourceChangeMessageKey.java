/*
 * Replacement of the maker's messaging library (not the real thing): the topic routing key of
 * resource change messages, "resource.<resourceType>.<CHANGETYPE>"; a part left unset binds as "*".
 */
package io.taltenor.messaging.resource.change;

import io.taltenor.messaging.resource.change.ResourceChangeMessage.ChangeType;

public class ResourceChangeMessageKey {

    private String resourceType;
    private ChangeType changeType;

    public static ResourceChangeMessageKey has() {
        return new ResourceChangeMessageKey();
    }

    public ResourceChangeMessageKey resourceType(String resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    public ResourceChangeMessageKey changeType(ChangeType changeType) {
        this.changeType = changeType;
        return this;
    }

    public static String bindingKey(ResourceChangeMessageKey key) {
        return "resource." + (key.resourceType == null ? "*" : key.resourceType)
                + "." + (key.changeType == null ? "*" : key.changeType.name());
    }
}
