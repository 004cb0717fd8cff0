/*
 * Creates a customer-connect provider for a signup and returns it, turning an empty client
 * response into an exception so callers never receive an empty result.
 */
package io.taltenor.customer.process;

import io.taltenor.customer.external.customerconnect.CustomerConnectClient;
import io.taltenor.customer.external.customerconnect.domain.Provider;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SignupCustomerConnectSupportService {

  private final CustomerConnectClient customerConnectClient;

  @Autowired
  public SignupCustomerConnectSupportService(CustomerConnectClient customerConnectClient) {
    this.customerConnectClient = customerConnectClient;
  }

  public Provider createProvider(String name, UUID networkId, UUID organizationId) {
    // orElseThrow without a supplier throws NoSuchElementException when the client returns an
    // empty Optional.
    return customerConnectClient.createProvider(name, networkId, organizationId).orElseThrow();
  }
}
