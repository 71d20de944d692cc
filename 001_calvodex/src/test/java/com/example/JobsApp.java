/*
 * Runs the annotated transactions on the main thread one after another and records custom metrics.
 * It then waits on the latch RUNS until a Quartz job and a Spring scheduled task have both counted
 * down, the only state shared with the scheduler threads. Both schedulers are shut down and the
 * app optionally publishes to RabbitMQ. Finally it uploads through AgentData and exits.
 */
package com.example;

import com.calvodex.apminsight.agent.api.ApmRootTracker;
import com.calvodex.apminsight.agent.api.ApmTracker;
import com.calvodex.apminsight.agent.api.CustomMetric;
import com.calvodex.apminsight.agent.api.CustomTracker;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import org.apache.logging.log4j.LogManager;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Run under the agent by ApiJobsIT: uses the public API, logs errors, starts async work, runs a
 * Quartz job and a Spring @Scheduled task, publishes to RabbitMQ when the first argument says a
 * broker listens, and then has the agent send its data at once.
 */
public class JobsApp {
    /**
     * Two counts: one from ReportJob.execute and one from Ticker.tick.
     */
    static final CountDownLatch RUNS = new CountDownLatch(2);

    public static void main(String[] args) throws Exception {
        // Behind the licence check: the instance id an accepted connect would give.
        ContextInfoManager.getInstance().getDefaultContextInfo().setInstanceID("jobs-it");
        JobsApp app = new JobsApp();
        app.nightlyReport();
        app.logErrors();
        app.slf4jError();
        System.out.println("async result " + app.asyncOrder());
        // Three increments of "orders"; "basket" then gets two samples, 10 and 20.
        for (int i = 0; i < 3; i++) {
            CustomMetric.increment("orders");
        }
        CustomMetric.average("basket", 10);
        CustomMetric.average("basket", 20);
        Scheduler quartz = StdSchedulerFactory.getDefaultScheduler();
        quartz.start();
        // A trigger with no repeat fires the job once, right away.
        quartz.scheduleJob(JobBuilder.newJob(ReportJob.class).build(), TriggerBuilder.newTrigger().startNow().build());
        // Registering Ticker starts its scheduled task: a fixed-rate task with no initial delay
        // runs at once, and 60000 ms keeps it from running again during the wait.
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(Ticker.class);
        // await returns false if 20 s pass before both counts, and the app still goes on.
        System.out.println("jobs ran " + RUNS.await(20, TimeUnit.SECONDS));
        // true waits for running jobs to finish before returning.
        quartz.shutdown(true);
        spring.close();
        // args[0] must be present; only "true", in any letter case, enables publishing.
        if (Boolean.parseBoolean(args[0])) {
            app.publishOrders();
        }
        AgentData.sendAndExit();
    }

    @ApmRootTracker(txnName = "nightly-report")
    public void nightlyReport() {
        render();
        // Created before addParameter and trackException and stopped after them.
        CustomTracker tracker = new CustomTracker("load-orders", "Billing");
        CustomTracker.addParameter("region", "emea");
        CustomTracker.trackException(new IllegalStateException("late feed"));
        tracker.stop();
    }

    @ApmTracker(component = "Reports")
    public void render() {
    }

    @ApmRootTracker(txnName = "log-errors")
    public void logErrors() {
        LogManager.getLogger(JobsApp.class).error("log4j2 failed", new IllegalArgumentException("bad row"));
        Logger.getLogger("jobs").log(Level.SEVERE, "jul failed", new UnsupportedOperationException("no printer"));
        render();
    }

    @ApmRootTracker(txnName = "slf4j-error")
    public void slf4jError() {
        LoggerFactory.getLogger(JobsApp.class).error("slf4j failed", new IllegalStateException("no stock"));
        render();
    }

    @ApmRootTracker(txnName = "async-order")
    public int asyncOrder() {
        // Runs on a common-pool thread; join returns the 7 that main prints as "async result 7".
        return CompletableFuture.supplyAsync(() -> {
            new CustomTracker("price-order").stop();
            return 7;
        }).join();
    }

    @ApmRootTracker(txnName = "publish-orders")
    public void publishOrders() throws Exception {
        try (Connection connection = new ConnectionFactory().newConnection(); Channel channel = connection.createChannel()) {
            // Not durable, not exclusive, and deleted once no consumer uses it.
            channel.queueDeclare("jobs-it", false, false, true, null);
            // The default exchange "" routes by queue name, so both messages go to jobs-it.
            channel.basicPublish("", "jobs-it", null, "1".getBytes());
            channel.basicPublish("", "jobs-it", null, "2".getBytes());
        }
    }

    /**
     * Quartz creates the job itself through its public no-argument constructor.
     */
    public static class ReportJob implements Job {
        @Override
        public void execute(JobExecutionContext context) {
            new CustomTracker("collect").stop();
            RUNS.countDown();
        }
    }

    @Configuration
    @EnableScheduling
    public static class Ticker {
        @Scheduled(fixedRate = 60000)
        public void tick() {
            new CustomTracker("refresh").stop();
            RUNS.countDown();
        }
    }
}
