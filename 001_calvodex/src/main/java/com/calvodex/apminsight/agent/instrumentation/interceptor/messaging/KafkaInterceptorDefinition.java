/*
 * Traces Kafka producer sends and consumer polls as messaging calls and, where allowed, tags them
 * with a broker address read by reflection. Calls to send and poll each open a MessagingTracker
 * marked as the KAFKA component, whose address is the first node in the client's cluster metadata.
 * RecordAccumulator.append is also intercepted but never opens a tracker. When the currently open
 * tracker is a MessagingTracker, append sets that tracker's address to the leader of the record's
 * partition. That update therefore depends on append running while the send tracker is still the
 * open one.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.messaging;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.messaging.MessagingTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Field;
import java.util.List;

public class KafkaInterceptorDefinition extends TracingInterceptorDefinition {

    public KafkaInterceptorDefinition() {
        super(KafkaInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassMatcher("org/apache/kafka/clients/producer/KafkaProducer"),
                        new ClassMatcher("org/apache/kafka/clients/consumer/KafkaConsumer"),
                        new ClassMatcher("org/apache/kafka/clients/producer/internals/RecordAccumulator") //To get the partition leader's address
                        ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("send", new String[]{
                                "(Lorg/apache/kafka/clients/producer/ProducerRecord;Lorg/apache/kafka/clients/producer/Callback;)Ljava/util/concurrent/Future;"
                        }),
                        new MethodMatcher("append", new String[]{
                                "(Lorg/apache/kafka/common/TopicPartition;J[B[B[Lorg/apache/kafka/common/header/Header;Lorg/apache/kafka/clients/producer/Callback;JZJ)Lorg/apache/kafka/clients/producer/internals/RecordAccumulator$RecordAppendResult;",
                                "(Lorg/apache/kafka/common/TopicPartition;J[B[B[Lorg/apache/kafka/common/header/Header;Lorg/apache/kafka/clients/producer/Callback;J)Lorg/apache/kafka/clients/producer/internals/RecordAccumulator$RecordAppendResult;"
                        }),
                        new MethodMatcher("poll", new String[]{
                                "(Lorg/apache/kafka/common/utils/Timer;Z)Lorg/apache/kafka/clients/consumer/ConsumerRecords;",
                                "(J)Lorg/apache/kafka/clients/consumer/ConsumerRecords;"
                        })
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object clientObj, Object[] args) {
        // The append call only refines the address of the tracker already opened by send, so it
        // returns null instead of starting a tracker of its own.
        if(className.equals("org/apache/kafka/clients/producer/internals/RecordAccumulator") && methodName.equals("append")){
            updateServerInfoForProducer(args);
            return null;
        }
        String serverInfo = null;
        // Host lookup is skipped unless the configuration allows host details for external calls,
        // leaving serverInfo null.
        if(JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()) {
            serverInfo = extractServerInfo(clientObj);
        }
        // Anonymous subclass whose only change is to report the KAFKA component for this call.
        BasicPointcutProperties pointcutProperties = new BasicPointcutProperties(className,methodName){
            @Override
            public Component getComponent() {
                return Component.KAFKA;
            }
        };

        return new MessagingTracker(serverInfo, pointcutProperties, clientObj, args);
    }

    private String extractServerInfo(Object clientObj) {
        try {
            Object cluster = getClusterObjFromClient(clientObj);

            // Calls nodes() on the cluster view. With brokers b1:9092 and b2:9092 listed the
            // method returns "b1:9092"; with an empty list it returns null.
            Object nodeList = cluster.getClass().getMethod("nodes").invoke(cluster);
            if (((List) nodeList).isEmpty()) return null;
            Object node = ((List) nodeList).get(0);

            return extractAddressFromNodeObj(node);
        } catch (Throwable t) {
            // Reflection failures, such as a missing field or method, are logged, and the tracker
            // is created without an address.
            JavaAgent.logger.log(Level.WARN, "[Kafka] Couldn't extract server address", t);
        }
        return null;
    }

    // Sets the address of the partition leader on the open producer tracker
    private void updateServerInfoForProducer(Object[] args) {
        // Every Throwable is swallowed, so a failed lookup leaves the tracker's address as it was.
        try{
            // The open tracker is expected to be the one send created; any other tracker type is
            // left alone.
            Tracker tOpen = SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker();
            if(tOpen instanceof MessagingTracker){
                Object topicPartition = args[0];
                Object clientObj = ((MessagingTracker) tOpen).getClientObj();
                Object cluster = getClusterObjFromClient(clientObj);
                // The leaderFor method is looked up by the argument's runtime class and returns
                // the node leading the record's TopicPartition. Its address then replaces the one
                // set on the tracker.
                Object node = cluster.getClass().getMethod("leaderFor",topicPartition.getClass()).invoke(cluster, topicPartition.getClass().cast(topicPartition));

                String address = extractAddressFromNodeObj(node);
                ((MessagingTracker) tOpen).setServerAddress(address);
            }
        }
        catch(Throwable ignored){}
    }

    private Object getClusterObjFromClient(Object clientObj) throws Throwable {
        // getDeclaredField searches only the runtime class itself, so the metadata field must be
        // declared on the client's own class. setAccessible lets it be read even when not public.
        Field metadataField = clientObj.getClass().getDeclaredField("metadata");
        metadataField.setAccessible(true);
        Object metadata = metadataField.get(clientObj);

        // fetch() returns the Cluster view that both address lookups read nodes from.
        return metadata.getClass().getMethod("fetch").invoke(metadata);
    }

    private String extractAddressFromNodeObj(Object node) throws Throwable {
        String host = (String) node.getClass().getMethod("host").invoke(node);
        String port = String.valueOf(node.getClass().getMethod("port").invoke(node));

        return host+":"+port;
    }
}
