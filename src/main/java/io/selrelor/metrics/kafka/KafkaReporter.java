package io.selrelor.metrics.kafka;

import com.yammer.metrics.Metrics;

import java.util.concurrent.TimeUnit;

import kafka.metrics.KafkaMetricsConfig;
import kafka.metrics.KafkaMetricsReporter;
import kafka.producer.ProducerConfig;
import kafka.utils.VerifiableProperties;

/**
 * The Kafka metrics reporter that a broker loads from its kafka.metrics.reporters setting. It
 * posts the broker's metrics to the 'metrics' topic through a TopicReporter.
 *
 */
public class KafkaReporter implements KafkaMetricsReporter, KafkaReporterMBean {

    private ProducerConfig producerConfig;
    private String cluster;
    private String host;
    private TopicReporter reporter;
    /**
     * Guards start and stop so that a repeated call does nothing; every access is under the
     * instance lock, as JMX may call from another thread.
     */
    private boolean running = false;

    @Override
    public synchronized void init(VerifiableProperties props) {
        // The broker's own properties, so its metadata.broker.list points the producer at it.
        producerConfig = new ProducerConfig(props.props());
        cluster = props.getProperty("kafka.topic.reporter.cluster");
        host = props.getProperty("kafka.topic.reporter.host");
        // Must come after cluster, host and producerConfig are set, because newTopicReporter reads
        // them.
        reporter = newTopicReporter();
        // The interval comes from kafka.metrics.polling.interval.secs in the same properties.
        startReporter(new KafkaMetricsConfig(props).pollingIntervalSecs());
    }

    @Override
    public synchronized void startReporter(long pollingPeriodInSeconds) {
        if (!running) {
            reporter.start(pollingPeriodInSeconds, TimeUnit.SECONDS);
            running = true;
        }
    }

    @Override
    public synchronized void stopReporter() {
        if (running) {
            reporter.shutdown();
            // A shut-down polling reporter cannot be started again, so a fresh one waits in its
            // place.
            reporter = newTopicReporter();
            running = false;
        }
    }

    @Override
    public String getMBeanName() {
        // The test builds its ObjectName from this string to reach the running reporter over JMX.
        return "kafka:type=io.selrelor.metrics.kafka.KafkaReporter";
    }

    private TopicReporter newTopicReporter() {
        return new TopicReporter(Metrics.defaultRegistry(), producerConfig, cluster, host);
    }
}
