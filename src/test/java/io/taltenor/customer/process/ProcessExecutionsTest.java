/*
 * Runs four of the project's process classes through the processing engine in a slim Spring
 * context. The context holds only a data source, transactions, the engine and the execution
 * repository, and every service and client the steps call is a mock. Each test starts a process,
 * which returns a ProcessResult with its value and process id at once. The test then polls the
 * Execution row until finishedAt is set and inspects its status, metadata and the JSON tree of its
 * process data. The suspend test holds a step on a latch to observe the RUNNING row, the provision
 * test checks a subprocess and its converter, and the signup test checks rollback after a failing
 * step.
 */
package io.taltenor.customer.process;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.common.util.jdbc.RepositoryUtil;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.CustomerResourceAssignmentService;
import io.taltenor.customer.domain.assignment.FindCustomerResourceAssignment;
import io.taltenor.customer.domain.assignment.ResourceType;
import io.taltenor.customer.domain.customer.CreateCustomer;
import io.taltenor.customer.domain.customer.Customer;
import io.taltenor.customer.domain.customer.CustomerService;
import io.taltenor.customer.domain.entitlement.EntitlementService;
import io.taltenor.customer.domain.execution.Execution;
import io.taltenor.customer.domain.execution.ExecutionRepository;
import io.taltenor.customer.domain.execution.ExecutionService;
import io.taltenor.customer.domain.signup.Signup;
import io.taltenor.customer.domain.signup.SignupRequest;
import io.taltenor.customer.domain.signup.SignupService;
import io.taltenor.customer.domain.sysnotes.SystemNoteService;
import io.taltenor.customer.domain.util.DeletedAtConverter;
import io.taltenor.customer.external.core.NetworkClient;
import io.taltenor.customer.external.core.NetworkGroupClient;
import io.taltenor.customer.external.core.domain.Network;
import io.taltenor.customer.external.core.domain.NetworkGroup;
import io.taltenor.customer.external.core.domain.NetworkType;
import io.taltenor.customer.external.core.domain.Status;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.config.ProcessingConfiguration;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.sql.init.SqlInitializationAutoConfiguration;
import org.springframework.boot.autoconfigure.transaction.TransactionAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * The project's process classes run by the engine, each as an Execution row in the local
 * PostgreSQL; the services and clients the steps call are mocks.
 */
@SpringBootTest(classes = ProcessExecutionsTest.Config.class, properties = "io.taltenor.customer.suspend.retry-delay=PT0.05S")
class ProcessExecutionsTest {

    @Configuration
    @ImportAutoConfiguration({DataSourceAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class,
            TransactionAutoConfiguration.class, SqlInitializationAutoConfiguration.class})
    @Import({ProcessingConfiguration.class, ExecutionService.class, ExecutionRepository.class, DeletedAtConverter.class,
            SuspendCustomerProcess.class, SignupProcess.class, ProvisionNetworkGroupProcess.class, CreateCustomerNetworkProcess.class})
    static class Config {
        @Bean
        RetryTemplate sqlRetryTemplate() {
            // Retry settings for SQL access: RepositoryUtil gets 3 and 100 ms.
            return RepositoryUtil.sqlRetryTemplate(3, Duration.ofMillis(100));
        }

        @Bean
        Supplier<String> traceIdSupplier() {
            // A fixed value lets the suspend test assert that a new Execution row records the
            // trace id from this supplier.
            return () -> "trace-of-test";
        }
    }

    @MockitoBean CustomerService customerService;
    @MockitoBean CustomerResourceAssignmentService assignmentService;
    @MockitoBean NetworkClient networkClient;
    @MockitoBean NetworkGroupClient networkGroupClient;
    @MockitoBean EntitlementService entitlementService;
    @MockitoBean SystemNoteService systemNoteService;
    @MockitoBean SignupService signupService;
    /**
     * The signup support services are mocked as well, so the rollback test can verify calls made
     * to them.
     */
    @MockitoBean SignupAuthAndIdentitySupportService authAndIdentitySupportService;
    @MockitoBean SignupBillingSupportService billingSupportService;
    @MockitoBean SignupNetworkSupportService networkSupportService;

    @Autowired SuspendCustomerProcess suspendCustomerProcess;
    @Autowired SignupProcess signupProcess;
    @Autowired ProvisionNetworkGroupProcess provisionNetworkGroupProcess;
    @Autowired ExecutionService executionService;

    /**
     * JUnit creates a new test instance per method, so each test gets fresh ids and a fresh
     * customer.
     */
    final UUID customerId = UUID.randomUUID();
    final UUID identityId = UUID.randomUUID();
    /**
     * The name "Acme" feeds the provision test's expected description, "Provision Networking for:
     * Acme".
     */
    final Customer customer = new Customer(customerId, "Acme", null, identityId, Instant.now(), Instant.now(), null, null);

    @Test
    void suspendReturnsAtOnceRunningThenSuspendsEachNetworkRetryingAndEndsWithEveryStep() throws Exception {
        UUID networkGroupId = UUID.randomUUID();
        Network busy = new Network(UUID.randomUUID(), "busy", Status.PROVISIONED, null, null, null);
        Network idle = new Network(UUID.randomUUID(), "idle", Status.PROVISIONED, null, null, null);
        Network suspended = new Network(UUID.randomUUID(), "done", Status.SUSPENDED, null, null, null);
        // The latch keeps the assignment lookup, and with it the process, blocked until the test
        // has read the RUNNING row. The 10 s timeout bounds the wait if countDown is never
        // reached.
        CountDownLatch gate = new CountDownLatch(1);
        when(customerService.get(customerId)).thenReturn(Optional.of(customer));
        when(assignmentService.find(any(FindCustomerResourceAssignment.class))).thenAnswer(call -> {
            gate.await(10, TimeUnit.SECONDS);
            return List.of(assignment(ResourceType.NetworkGroup, networkGroupId));
        });
        when(networkClient.findNetworksByNetworkGroupId(networkGroupId)).thenReturn(Set.of(busy, idle, suspended));
        // The first call for the busy network throws and the second returns it. That branch should
        // therefore record 2 attempts and the idle one 1; the retry-delay property shortens each
        // wait to 0.05 s.
        when(networkClient.suspendNetwork(busy.getId(), NetworkType.V7)).thenThrow(new IllegalStateException("busy")).thenReturn(Optional.of(busy));

        // suspendCustomer returns while the lookup is still blocked. Its value is already the
        // customer that the customerService.get stub returns.
        ProcessResult<Customer> result = suspendCustomerProcess.suspendCustomer(new SuspendCustomerProcess.SuspendContext(customerId));

        assertThat(result.getValue()).isSameAs(customer);
        Execution running = executionService.getByProcessId(result.getProcessId()).orElseThrow();
        assertThat(running.getStatus()).isEqualTo(Execution.Status.RUNNING);
        assertThat(running.getName()).isEqualTo("Suspend Customer");
        assertThat(running.getCustomerId()).isEqualTo(customerId);
        // The resource type is recorded before the lookup finishes; the resource id is only
        // checked once the run ends.
        assertThat(running.getResourceType()).isEqualTo("network-group");
        assertThat(running.getTraceId()).isEqualTo("trace-of-test");
        // Releases the blocked lookup so the remaining steps can run.
        gate.countDown();

        Execution finished = awaitEnd(result.getProcessId());
        assertThat(finished.getStatus()).isEqualTo(Execution.Status.SUCCESS);
        assertThat(finished.getResourceId()).isEqualTo(networkGroupId);   // metadata read again at the end
        verify(networkClient, times(2)).suspendNetwork(busy.getId(), NetworkType.V7);
        verify(networkClient).suspendNetwork(idle.getId(), NetworkType.V7);
        // The already SUSPENDED network is left out, so only two parallel branches run.
        verify(networkClient, never()).suspendNetwork(suspended.getId(), NetworkType.V7);

        // the processData tree: top-level steps in order, one parallel branch per network
        JsonNode tree = processData(finished);
        assertThat(tree.path("status").asText()).isEqualTo("SUCCESS");
        assertThat(each(tree.path("steps"), "name")).containsExactly("Verify Customer", "Suspend Network Group", "Finish");
        // Index 1 is the "Suspend Network Group" step; its parallelSteps holds one entry per
        // network that was suspended.
        JsonNode branches = tree.path("steps").path(1).path("parallelSteps");
        assertThat(branches).hasSize(2);
        // Branch order is not fixed, because Set.of iterates in unspecified order and the branches
        // run in parallel.
        assertThat(each(branches, "attempts")).containsExactlyInAnyOrder("1", "2");
    }

    @Test
    void provisionNetworkGroupWaitsForTheNetworkSubprocessAndItsConverterRecordsTheGroup() {
        UUID organizationId = UUID.randomUUID();
        UUID billingAccountId = UUID.randomUUID();
        NetworkGroup networkGroup = new NetworkGroup(UUID.randomUUID(), "Acme", identityId, null);
        // Answers are consumed in call order: the organization first, then the billing account,
        // then an empty list for every later call. The steps must look them up in that order.
        when(assignmentService.find(any(FindCustomerResourceAssignment.class))).thenReturn(
                List.of(assignment(ResourceType.Organization, organizationId)),
                List.of(assignment(ResourceType.BillingAccount, billingAccountId)),
                List.of());
        when(customerService.getById(customerId)).thenReturn(customer);
        // The group is only returned when created with the billing account id from the second
        // lookup. A different lookup order gets an empty Optional from the mock.
        when(networkGroupClient.createNetworkGroup("Acme", identityId, billingAccountId)).thenReturn(Optional.of(networkGroup));

        ProcessResult<Customer> result = provisionNetworkGroupProcess.provisionNetworkGroup(
                ProvisionNetworkGroupProcess.ProvisionNetworkGroupContext.builder().customerId(customerId).customerName("Acme").ownerIdentityId(identityId).build());

        Execution finished = awaitEnd(result.getProcessId());
        assertThat(finished.getStatus()).isEqualTo(Execution.Status.SUCCESS);
        assertThat(finished.getDescription()).isEqualTo("Provision Networking for: Acme");
        // The parent Execution's resourceId is the id of the group that the subprocess created.
        assertThat(finished.getResourceId()).isEqualTo(networkGroup.getId());
        // the converter got the subprocess's value and recorded the group for the customer
        verify(assignmentService).create(argThat(create -> create.getResourceType() == ResourceType.NetworkGroup
                && create.getResourceId().equals(networkGroup.getId())), eq(identityId));
        // Index 1 of the parent's steps holds the nested subprocess tree, with its own name and
        // steps.
        JsonNode subprocess = processData(finished).path("steps").path(1).path("subprocess");
        assertThat(subprocess.path("name").asText()).isEqualTo("Create Customer Network Group and Network");
        assertThat(each(subprocess.path("steps"), "status")).containsExactly("SUCCESS", "SKIPPED", "SKIPPED", "SUCCESS");
        // evaluated as the step starts, from the name the step before set
        assertThat(subprocess.path("steps").path(1).path("description").asText()).startsWith("Creating Network: Acme");
    }

    @Test
    void signupStepThatThrowsRunsTheRollbackHandlerAndTheExecutionFails() {
        // The label and admin email must equal what the SignupRequest carries, or the create stub
        // below does not match and returns null.
        Signup signup = new Signup(UUID.randomUUID(), "acme", "admin@acme.example", null, null, null, identityId, Instant.now(), null);
        when(signupService.create("acme", "admin@acme.example", identityId)).thenReturn(signup);
        when(signupService.get(signup.getId())).thenReturn(Optional.of(signup));
        // Customer creation fails, so the second step throws and the process runs its rollback
        // handlers.
        when(customerService.create(any(CreateCustomer.class), eq(identityId))).thenThrow(new IllegalStateException("customer store down"));
        SignupProcess.SignupContext context = SignupProcess.SignupContext.builder().ownerIdentityId(identityId).build();

        ProcessResult<Signup> result = signupProcess.signup(context,
                SignupRequest.builder().name("Acme").label("acme").adminUsers(List.of("admin@acme.example")).build());

        // The caller still receives the signup, because the result is produced before the failing
        // step runs.
        assertThat(result.getValue()).isSameAs(signup);
        Execution finished = awaitEnd(result.getProcessId());
        assertThat(finished.getStatus()).isEqualTo(Execution.Status.FAILED);
        // Rollback handlers are expected to receive the same context object that was passed to
        // signup.
        verify(networkSupportService).deleteNetworkGroupAndNetwork(context);
        verify(signupService).delete(signup);
        // Signup creation succeeds and the next step fails; no later steps appear in the tree.
        assertThat(each(processData(finished).path("steps"), "status")).containsExactly("SUCCESS", "FAILED");
    }

    private Execution awaitEnd(UUID processId) {
        // Polls for up to 20 s until finishedAt is set. If the row is missing, orElseThrow throws
        // inside the poll, and Awaitility ends the wait with that exception instead of retrying.
        return await().atMost(Duration.ofSeconds(20)).until(
                () -> executionService.getByProcessId(processId).orElseThrow(),
                execution -> execution.getFinishedAt() != null);
    }

    private JsonNode processData(Execution execution) {
        // findAndRegisterModules registers every Jackson module found on the classpath before the
        // process data is converted to a tree.
        return new ObjectMapper().findAndRegisterModules().valueToTree(executionService.getExecutionProcessData(execution).orElseThrow());
    }

    private static List<String> each(JsonNode steps, String field) {
        // asText turns numbers into strings, which is why attempts are compared as "1" and "2". A
        // missing field yields an empty string.
        return steps.valueStream().map(step -> step.path(field).asText()).toList();
    }

    private CustomerResourceAssignment assignment(ResourceType type, UUID resourceId) {
        // Every assignment belongs to the test's customer and is created by identityId; only the
        // type and resource id vary.
        return new CustomerResourceAssignment(UUID.randomUUID(), customerId, type, resourceId, "test", Instant.now(), null, null,
                identityId, Instant.now(), Instant.now(), null, null);
    }
}
