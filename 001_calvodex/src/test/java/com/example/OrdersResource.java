package com.example;

import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.WebSeqRootTracker;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

/**
 * A JAX-RS resource that answers with the method and name of the web transaction it runs in.
 */
@Path("/orders")
public class OrdersResource {

    @GET
    @Path("{id}")
    public String order(@PathParam("id") String id) {
        WebSeqRootTracker root = (WebSeqRootTracker) SequenceSpace.SEQUENCE_BOOK.get().getRootTracker();
        return root.getHttpMethod() + " " + root.getSequenceName();
    }
}
