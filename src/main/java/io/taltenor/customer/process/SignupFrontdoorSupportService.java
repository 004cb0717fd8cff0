/*
 * Creates the organization's frontdoor through the frontdoor client, in either the original form
 * or the V2 form that takes a default namespace name. An empty client response becomes an
 * exception in both cases.
 */
package io.taltenor.customer.process;

import io.taltenor.customer.external.frontdoor.FrontdoorClient;
import io.taltenor.customer.external.frontdoor.domain.Frontdoor;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SignupFrontdoorSupportService {

  private final FrontdoorClient frontdoorClient;

  @Autowired
  public SignupFrontdoorSupportService(FrontdoorClient frontdoorClient) {
    this.frontdoorClient = frontdoorClient;
  }

  public Frontdoor createFrontdoor(UUID organizationId) {
    // An empty Optional from the client surfaces as NoSuchElementException, and the V2 method
    // below behaves the same way.
    return frontdoorClient.createFrontdoor(organizationId).orElseThrow();
  }

  public Frontdoor createFrontdoorV2(UUID organizationId, String defaultNamespaceName) {
    return frontdoorClient.createFrontdoorV2(organizationId, defaultNamespaceName).orElseThrow();
  }
}
