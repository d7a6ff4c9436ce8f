/*
 * Boots the producer and, once the application is ready, starts one repeating collection per
 * configured group. All groups share one start instant and one window length. The beans defined
 * here supply the group ids, a logging meter registry and two executor services. DataProducer does
 * the collecting; start() drives it per group and stop() shuts it down per group.
 */
package cern.nxcals.ds.importer.producer;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.logging.LoggingMeterRegistry;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(scanBasePackages = "cern.nxcals")
@EnableScheduling
public class DataProducerApplication {
    @Autowired
    private DataProducer dataProducer;
    @Autowired
    private TaskScheduler taskScheduler;
    @Autowired
    private Set<Integer> groupIds;
    /**
     * Period between two runs of each group, 300 seconds unless the property is set.
     */
    @Value("${winccoa.producer.batch.window.seconds:300}")
    private int timeWindowSeconds;

    public static void main(String[] args) {
        SpringApplication.run(DataProducerApplication.class, args);
    }

    @Bean
    public static ExecutorService producerExecutor() {
        return Executors.newFixedThreadPool(4);
    }

    @Bean
    public static ExecutorService stateUpdater() {
        return Executors.newSingleThreadExecutor();
    }

    @Bean
    public static Set<Integer> groupIds(@Value("${winccoa.producer.group.ids}") Set<Integer> groupIds) {
        return groupIds;
    }

    @Bean
    public static MeterRegistry meterRegistry() {
        return new LoggingMeterRegistry();
    }

    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        // Taken once so that every group's initial schedule and first run use the same instant.
        Instant at = Instant.now();
        for (int groupId : groupIds) {
            // Announced before the fixed-rate task is registered; that task's first run is at this
            // same, already passed, instant, so it starts at once.
            dataProducer.initialDataProcessingScheduled(groupId, at);
            taskScheduler.scheduleAtFixedRate(() -> dataProducer.collectAndProcess(groupId), at,
                    Duration.ofSeconds(timeWindowSeconds));
        }
    }

    @PreDestroy
    public void stop() {
        groupIds.forEach(dataProducer::shutdown);
    }
}
