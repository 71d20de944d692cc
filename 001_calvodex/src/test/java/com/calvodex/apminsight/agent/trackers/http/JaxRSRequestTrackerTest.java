/*
 * Checks that a JAX-RS resource reached straight through Jersey's ApplicationHandler, with no
 * servlet in front, is handled under the agent and leaves nothing open. The test starts the agent
 * support, builds Jersey from the woven resource class and sends one GET.
 */
package com.calvodex.apminsight.agent.trackers.http;

import com.calvodex.apminsight.agent.AgentTestSupport;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.Test;

import java.net.URI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class JaxRSRequestTrackerTest {

    @Test
    void resourceReachedWithoutAServletIsTheWebTransactionNamedByItsPath() throws Exception {
        AgentTestSupport.start();
        ApplicationHandler jersey = new ApplicationHandler(new ResourceConfig(AgentTestSupport.weave("com.example.OrdersResource")));
        ContainerRequest request = new ContainerRequest(URI.create("http://localhost/"), URI.create("http://localhost/orders/7"), "GET", null, new MapPropertiesDelegate(), null);
        // The entity is compared with the method plus the matched template orders/{id}, not the
        // raw path orders/7.
        assertEquals("GET orders/{id}", jersey.apply(request).get().getEntity());
        // Once the response is built, this thread's sequence book must hold no active transaction.
        assertFalse(SequenceSpace.SEQUENCE_BOOK.get().isActiveTransaction());
    }
}
