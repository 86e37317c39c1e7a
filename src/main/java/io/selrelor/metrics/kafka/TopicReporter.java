/*
 * Periodically walks every metric in a Yammer registry and publishes each one as a JSON message to
 * the Kafka topic metrics. The polling base class calls run on its schedule, and run hands each
 * metric to processWith. processWith calls back into the process method that matches the metric's
 * kind. Each process method builds a flat JSON object of shared fields (a minute-precision UTC
 * timestamp, type, service, cluster, host and name) plus the statistics for that kind. It then
 * sends the object through a single producer, which is created on the first send and closed by
 * shutdown.
 */
package io.selrelor.metrics.kafka;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.yammer.metrics.core.Clock;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Metered;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricProcessor;
import com.yammer.metrics.core.MetricsRegistry;
import com.yammer.metrics.core.Timer;
import com.yammer.metrics.reporting.AbstractPollingReporter;
import com.yammer.metrics.stats.Snapshot;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

/**
 * A simple yammer metrics-based Kafka reporter for posting JSON-encoded metrics to a
 * topic named 'metrics' in Kafka.
 *
 */
public class TopicReporter extends AbstractPollingReporter implements MetricProcessor<Context> {

    private final Clock clock = Clock.defaultClock();
    /**
     * Created lazily by getActualProducer and shared by all sends; it stays null until the first
     * send, which is why shutdown checks it before closing.
     */
    private Producer producer;
    private final ProducerConfig producerConfig;
    private final String cluster;
    private final String host;
    /**
     * Set from the clock when start is called.
     */
    private Long startTime = 0L;

    /**
     * The cluster and host strings are copied into every message, while the producer config is
     * only read when the first send builds the producer.
     */
    public TopicReporter(MetricsRegistry metricsRegistry, ProducerConfig producerConfig, String cluster, String host) {
        super(metricsRegistry, "kafka-topic-reporter");
        this.producerConfig = producerConfig;
        this.cluster = cluster;
        this.host = host;
    }

    @Override
    public void run() {
        // Each poll sends one message per metric registered at the time of the pass.
        final Set<Map.Entry<MetricName, Metric>> metrics = getMetricsRegistry().allMetrics().entrySet();
        try {
            for (Map.Entry<MetricName, Metric> entry : metrics) {
                final MetricName metricName = entry.getKey();
                final Metric metric = entry.getValue();
                // A fresh Context is made for each metric, but the process methods below get the
                // producer through getActualProducer rather than through this argument.
                final Context context = new Context() {
                    public Producer getProducer() {
                        return getActualProducer();
                    }
                };
                // Dispatches on the metric's kind to one of the process methods below; for
                // example, a Counter goes to processCounter.
                metric.processWith(this, metricName, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processCounter(MetricName name, Counter counter, Context context) {
        try {
            final StringWriter writer = new StringWriter();
            final JsonFactory f = new JsonFactory();
            final JsonGenerator g = f.createGenerator(writer);
            final TimeZone tz = TimeZone.getTimeZone("UTC");
            // Minute precision: a clock reading of 14:05:59 UTC gives a time part of T14:05Z, so
            // all messages from the same minute share a timestamp; a new formatter is built on
            // every call.
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            df.setTimeZone(tz);
            g.writeStartObject();
            g.writeStringField("ts", df.format(new Date()));
            g.writeStringField("type", "counter");
            g.writeStringField("service", "kafka");
            g.writeStringField("cluster", cluster);
            g.writeStringField("host", host);
            // Only the short name is sent, not the group, type or scope, so metrics that differ
            // only in those parts produce the same name value.
            g.writeStringField("name", name.getName());
            // The counter's current total at poll time; nothing here resets it between polls.
            g.writeNumberField("count", counter.count());
            g.writeEndObject();
            // Closing the generator flushes the buffered JSON into the writer, so the writer must
            // not be read before this point or the object may be incomplete.
            g.close();
            send(getActualProducer(), writer.toString());
        } catch (Exception e) {
            // A failure for one metric is printed and skipped, so the poll goes on to the next
            // metric.
            e.printStackTrace();
        }
    }

    @Override
    public void processGauge(MetricName name, Gauge<?> gauge, Context context) {
        try {
            final StringWriter writer = new StringWriter();
            final JsonFactory f = new JsonFactory();
            final JsonGenerator g = f.createGenerator(writer);
            final TimeZone tz = TimeZone.getTimeZone("UTC");
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            df.setTimeZone(tz);
            g.writeStartObject();
            g.writeStringField("ts", df.format(new Date()));
            g.writeStringField("type", "gauge");
            g.writeStringField("service", "kafka");
            g.writeStringField("cluster", cluster);
            g.writeStringField("host", host);
            g.writeStringField("name", name.getName());
            // The JSON type follows the gauge's runtime value, so a numeric gauge is sent as a
            // number and a string gauge as a string.
            g.writeObjectField("value", gauge.value());
            g.writeEndObject();
            g.close();
            send(getActualProducer(), writer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processHistogram(MetricName name, Histogram histogram, Context context) {
        try {
            final StringWriter writer = new StringWriter();
            final JsonFactory f = new JsonFactory();
            final JsonGenerator g = f.createGenerator(writer);
            final TimeZone tz = TimeZone.getTimeZone("UTC");
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            // One snapshot feeds all four percentiles, so they describe the same set of samples.
            final Snapshot snapshot = histogram.getSnapshot();
            df.setTimeZone(tz);
            g.writeStartObject();
            g.writeStringField("ts", df.format(new Date()));
            g.writeStringField("type", "histogram");
            g.writeStringField("service", "kafka");
            g.writeStringField("cluster", cluster);
            g.writeStringField("host", host);
            g.writeStringField("name", name.getName());
            // count, min, max, mean and stddev are read from the histogram itself; the p-fields
            // are read from the snapshot.
            g.writeNumberField("count", histogram.count());
            g.writeNumberField("min", histogram.min());
            g.writeNumberField("max", histogram.max());
            g.writeNumberField("mean", histogram.mean());
            g.writeNumberField("stddev", histogram.stdDev());
            g.writeNumberField("p50", snapshot.getMedian());
            g.writeNumberField("p95", snapshot.get95thPercentile());
            g.writeNumberField("p99", snapshot.get99thPercentile());
            g.writeNumberField("p999", snapshot.get999thPercentile());
            g.writeEndObject();
            g.close();
            send(getActualProducer(), writer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processMeter(MetricName name, Metered meter, Context context) {
        try {
            final StringWriter writer = new StringWriter();
            final JsonFactory f = new JsonFactory();
            final JsonGenerator g = f.createGenerator(writer);
            final TimeZone tz = TimeZone.getTimeZone("UTC");
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            df.setTimeZone(tz);
            g.writeStartObject();
            g.writeStringField("ts", df.format(new Date()));
            g.writeStringField("type", "meter");
            g.writeStringField("service", "kafka");
            g.writeStringField("cluster", cluster);
            g.writeStringField("host", host);
            g.writeStringField("name", name.getName());
            g.writeNumberField("count", meter.count());
            // Moving-average rates over one, five and fifteen minutes, taken from the meter as it
            // reports them.
            g.writeNumberField("m1", meter.oneMinuteRate());
            g.writeNumberField("m5", meter.fiveMinuteRate());
            g.writeNumberField("m15", meter.fifteenMinuteRate());
            g.writeEndObject();
            g.close();
            send(getActualProducer(), writer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processTimer(MetricName name, Timer timer, Context context) {
        try {
            final StringWriter writer = new StringWriter();
            final JsonFactory f = new JsonFactory();
            final JsonGenerator g = f.createGenerator(writer);
            final TimeZone tz = TimeZone.getTimeZone("UTC");
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
            // A timer message is the union of the histogram layout and the meter rates, with the
            // percentiles taken from this single snapshot.
            final Snapshot snapshot = timer.getSnapshot();
            df.setTimeZone(tz);
            g.writeStartObject();
            g.writeStringField("ts", df.format(new Date()));
            g.writeStringField("type", "timer");
            g.writeStringField("service", "kafka");
            g.writeStringField("cluster", cluster);
            g.writeStringField("host", host);
            g.writeStringField("name", name.getName());
            g.writeNumberField("count", timer.count());
            g.writeNumberField("min", timer.min());
            g.writeNumberField("max", timer.max());
            g.writeNumberField("mean", timer.mean());
            g.writeNumberField("stddev", timer.stdDev());
            g.writeNumberField("p50", snapshot.getMedian());
            g.writeNumberField("p95", snapshot.get95thPercentile());
            g.writeNumberField("p99", snapshot.get99thPercentile());
            g.writeNumberField("p999", snapshot.get999thPercentile());
            // These rate fields use the same m1, m5 and m15 names as in meter messages, so
            // consumers can read both the same way.
            g.writeNumberField("m1", timer.oneMinuteRate());
            g.writeNumberField("m5", timer.fiveMinuteRate());
            g.writeNumberField("m15", timer.fifteenMinuteRate());
            g.writeEndObject();
            g.close();
            send(getActualProducer(), writer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start(long period, TimeUnit unit) {
        // Recorded before the schedule starts, so the value is in place before the first run.
        startTime = clock.time();
        super.start(period, unit);
    }

    @Override
    public void shutdown() {
        try {
            // The finally block closes the producer even if stopping the scheduler throws.
            super.shutdown();
        } finally {
            if (producer != null) {
                producer.close();
            }
        }
    }

    // lazily creates the producer on first use
    private Producer getActualProducer() {
        // Locking on the instance makes concurrent first callers share one producer instead of
        // each building its own.
        synchronized (this) {
            if (producer == null) {
                producer = new Producer(producerConfig);
            }
        }
        return producer;
    }

    // encode message and transmit via kafka topic
    private void send(Producer producer, String message) {
        try {
            // Sent without a key to the fixed topic metrics, as the UTF-8 bytes of the JSON text.
            producer.send(new KeyedMessage("metrics", message.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run; if it
            // does, the unchecked exception is caught and printed by the calling process method.
            throw new RuntimeException(e);
        }
    }
    
}
