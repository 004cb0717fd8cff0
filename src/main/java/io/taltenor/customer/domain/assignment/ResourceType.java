/*
 * Lists the kinds of resource an assignment can point at, each paired with a string code.
 */
package io.taltenor.customer.domain.assignment;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.EnumSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
@SuppressWarnings("SpellCheckingInspection")
public enum ResourceType {
    Organization("organization"),
    NetworkGroup("network-group"),
    BillingAccount("account"),
    Customer("customer"),
    Frontdoor("frontdoor"),
    SoftwareAccess("software-access"),
    CustomerConnect("customer-connect");

    private final String code;

    /**
     * Every type except Customer, which gives six values.
     */
    public static Set<ResourceType> features() {
        return EnumSet.complementOf(EnumSet.of(ResourceType.Customer));
    }

    @Hidden
    public static Set<ResourceType> provisionable(){
        return EnumSet.of(ResourceType.NetworkGroup,
                ResourceType.Frontdoor,
                ResourceType.SoftwareAccess,
                ResourceType.CustomerConnect);

    }
}
