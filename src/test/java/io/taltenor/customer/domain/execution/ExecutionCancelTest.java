/*
 * Checks end to end on the running service that deleting a customer cancels only its running
 * executions of other resource types. Executions are recorded by calling processStarted with
 * process metadata that names a customer and a resource class. One execution is closed through
 * processEnded before the delete. The test then reads each execution's status over the REST API,
 * waiting for the asynchronous cancellation.
 */
package io.taltenor.customer.domain.execution;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import io.taltenor.customer.RunningServiceTest;
import io.taltenor.customer.domain.customer.CreateCustomer;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.domain.softwareaccess.SoftwareAccess;
import io.taltenor.customer.external.core.domain.NetworkGroup;
import io.taltenor.customer.process.ProcessUtils;
import io.taltenor.processing.tracking.ProcessRecord;
import io.taltenor.processing.tracking.Status;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** A deleted customer's running executions are cancelled by the resource-change listener. */
class ExecutionCancelTest extends RunningServiceTest {

    @Autowired CustomerService customers;
    @Autowired ExecutionService executions;

    @Test
    void deletingACustomerCancelsOnlyItsRunningExecutionsOfOtherResources() {
        UUID identityId = UUID.randomUUID();
        Customer deleted = customers.create(new CreateCustomer("Cancel Deleted", null), identityId);
        Customer other = customers.create(new CreateCustomer("Cancel Other", null), identityId);
        // Three executions of the deleted customer, one per resource class, and one network-group
        // execution of the other customer follow.
        UUID network = started(deleted.getId(), NetworkGroup.class.getName());
        UUID child = started(deleted.getId(), Customer.class.getName());   // e.g. onboarding a child customer
        UUID done = started(deleted.getId(), SoftwareAccess.class.getName());
        // The ending record carries the engine's process id, not the execution id, so processEnded
        // can find the execution and mark it SUCCESS before the customer is deleted.
        ProcessRecord record = new ProcessRecord();
        record.setId(executions.getById(done).getProcessId());
        record.setStatus(Status.SUCCESS);
        record.setFinishedAt(Instant.now());
        executions.processEnded(record, null);
        UUID otherNetwork = started(other.getId(), NetworkGroup.class.getName());
        // The execution read grant is needed to fetch executions over the REST API.
        String token = userToken(null, List.of(grant("execution", "read", null)));

        customers.delete(deleted, identityId);

        // Cancellation happens asynchronously in the listener, so the network-group execution is
        // polled for up to 20 seconds.
        await().atMost(Duration.ofSeconds(20)).until(() -> status(network, token).equals("CANCELED"));
        // The execution of the Customer class, the finished one and the other customer's execution
        // must all keep their status.
        assertThat(List.of(status(child, token), status(done, token), status(otherNetwork, token)))
                .containsExactly("RUNNING", "SUCCESS", "RUNNING");
    }

    /** A RUNNING execution as the engine records it from a process's metadata. */
    private UUID started(UUID customerId, String resourceClass) {
        // The record's id acts as the process id; getByProcessId then returns the execution that
        // processStarted created for it.
        ProcessRecord record = new ProcessRecord();
        record.setId(UUID.randomUUID());
        record.setName("Test Process");
        record.setDescription("Test Process");
        record.setStartedAt(Instant.now());
        executions.processStarted(record, ProcessUtils.getProcessMetadata(customerId, resourceClass, null, null));
        return executions.getByProcessId(record.getId()).orElseThrow().getId();
    }

    private String status(UUID executionId, String token) {
        // Fetches the execution through the REST API and returns its status field as text.
        return call("GET", "/executions/" + executionId, token, null).json().path("status").asText();
    }
}
