package io.selrelor.metrics.kafka;

import kafka.metrics.KafkaMetricsReporterMBean;

/**
 * A simple JMX interface for the Kafka metrics reporter.
 *
 */
public interface KafkaReporterMBean extends KafkaMetricsReporterMBean {
}
