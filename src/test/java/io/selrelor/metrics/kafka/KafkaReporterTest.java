/*
 * Starts ZooKeeper and a Kafka broker on loopback ports, starts the metrics reporters from the
 * broker's properties, and opens one consumer stream on topic 'metrics' that every test reads
 * through the shared static iterator. The tests register metrics in the default registry and check
 * the JSON messages that come back, or stop and restart the reporter through JMX. A message read
 * and dropped by one call to read is gone for every later call, since all of them share one
 * stream.
 */
package io.selrelor.metrics.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricsRegistry;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.ConsumerTimeoutException;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.metrics.KafkaMetricsReporter$;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import kafka.utils.SystemTime$;
import kafka.utils.VerifiableProperties;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the reporter as a broker does: ZooKeeper and a Kafka broker on loopback in this JVM, the
 * reporters started once from the broker's properties, and topic 'metrics' read back with Kafka's
 * own consumer.
 */
public class KafkaReporterTest {

    /**
     * Kept so stopBroker can shut ZooKeeper down after the broker.
     */
    private static ServerCnxnFactory zookeeper;
    private static KafkaServer broker;
    private static ConsumerConnector consumer;
    private static ConsumerIterator<byte[], byte[]> messages;

    @BeforeClass
    public static void startBroker() throws Exception {
        // One temporary directory under target holds both the ZooKeeper data and the broker's
        // logs.
        final File dir = Files.createTempDirectory(Paths.get("target"), "broker").toFile();
        final File zookeeperDir = new File(dir, "zookeeper");
        // Port 0 lets the system choose a free port, which getLocalPort reports below; 10 is the
        // limit on client connections.
        zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        // The same directory serves for snapshots and transaction log, with a 500 ms tick.
        zookeeper.startup(new ZooKeeperServer(zookeeperDir, zookeeperDir, 500));
        final String zookeeperConnect = "127.0.0.1:" + zookeeper.getLocalPort();
        final int port;
        // The socket is bound to port 0 and closed at once, only to learn a free port number for
        // the broker.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final Properties props = new Properties();
        props.put("broker.id", "0");
        props.put("host.name", "localhost");
        props.put("port", String.valueOf(port));
        props.put("log.dirs", new File(dir, "kafka-logs").getPath());
        props.put("zookeeper.connect", zookeeperConnect);
        props.put("kafka.metrics.reporters", KafkaReporter.class.getName());
        // A one-second polling interval keeps each test's wait short.
        props.put("kafka.metrics.polling.interval.secs", "1");
        // KafkaReporter.init builds its ProducerConfig from these same properties, so this entry
        // points its producer at the broker started here.
        props.put("metadata.broker.list", "localhost:" + port);
        props.put("kafka.topic.reporter.cluster", "test-cluster");
        props.put("kafka.topic.reporter.host", "test-host");
        broker = new KafkaServer(new KafkaConfig(props), SystemTime$.MODULE$);
        broker.startup();
        // The properties name KafkaReporter as a reporter, so this is where its init runs and its
        // first polling starts.
        KafkaMetricsReporter$.MODULE$.startReporters(new VerifiableProperties(props));

        final Properties consumerProps = new Properties();
        consumerProps.put("zookeeper.connect", zookeeperConnect);
        consumerProps.put("group.id", "test");
        // Reading from the smallest offset keeps messages that were posted before the consumer
        // joined.
        consumerProps.put("auto.offset.reset", "smallest");
        // After 200 ms with nothing new, next() throws ConsumerTimeoutException, so read can check
        // its deadline instead of blocking.
        consumerProps.put("consumer.timeout.ms", "200");
        consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(consumerProps));
        messages = consumer.createMessageStreams(Collections.singletonMap("metrics", 1))
                .get("metrics").get(0).iterator();
    }

    @AfterClass
    public static void stopBroker() {
        // Consumer first, broker next, ZooKeeper last, since each later one is used by those
        // before it.
        consumer.shutdown();
        broker.shutdown();
        zookeeper.shutdown();
    }

    @Test
    public void postsEachKindOfMetricAndSkipsAGaugeThatIsNoJsonValue() throws IOException {
        final MetricsRegistry registry = Metrics.defaultRegistry();
        // Registered first, so every pass that holds the others holds it too.
        registry.newGauge(new MetricName("test", "kinds", "ObjectGauge"), new Gauge<Object>() {
            @Override
            public Object value() {
                return new Object();
            }
        });
        registry.newCounter(new MetricName("test", "kinds", "TestCounter")).inc(3);
        registry.newGauge(new MetricName("test", "kinds", "TestGauge"), new Gauge<Integer>() {
            @Override
            public Integer value() {
                return 42;
            }
        });
        // False asks for an unbiased sample; updates 2 and 8 give count 2, min 2.0 and max 8.0.
        final Histogram histogram = registry.newHistogram(new MetricName("test", "kinds", "TestHistogram"), false);
        histogram.update(2);
        histogram.update(8);
        registry.newMeter(new MetricName("test", "kinds", "TestMeter"), "events", TimeUnit.SECONDS).mark(5);
        registry.newTimer(new MetricName("test", "kinds", "TestTimer"), TimeUnit.MILLISECONDS, TimeUnit.SECONDS)
                .update(7, TimeUnit.MILLISECONDS);

        // The counter's third message comes from a pass that began after a whole pass with all six.
        final Map<String, Map<String, String>> byName = new HashMap<>();
        // The predicate counts kept TestCounter messages, so read returns once there are three or
        // after 30 seconds; the last message per name wins in byName.
        for (Map<String, String> message : read(30000, r -> r.stream().filter(m -> m.get("name").equals("TestCounter")).count() >= 3,
                "ObjectGauge", "TestCounter", "TestGauge", "TestHistogram", "TestMeter", "TestTimer")) {
            byName.put(message.get("name"), message);
        }
        // ObjectGauge was kept by read if it ever arrived, so its absence shows it was never
        // posted.
        assertFalse(byName.containsKey("ObjectGauge"));
        assertMessage(byName.get("TestCounter"), "counter", "count", "3");
        assertMessage(byName.get("TestGauge"), "gauge", "value", "42");
        assertMessage(byName.get("TestHistogram"), "histogram", "count", "2", "min", "2.0", "max", "8.0");
        assertMessage(byName.get("TestMeter"), "meter", "count", "5");
        assertMessage(byName.get("TestTimer"), "timer", "count", "1");
    }

    @Test
    public void stopsAndStartsAgainOverJmx() throws Exception {
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // A new, uninitialised instance is used only for the name the running one is registered
        // under.
        final ObjectName name = new ObjectName(new KafkaReporter().getMBeanName());
        server.invoke(name, "stopReporter", null, null);
        Metrics.defaultRegistry().newCounter(new MetricName("test", "jmx", "StoppedCounter")).inc();
        // The predicate never holds, so read watches the topic for the full 4 seconds and must
        // keep nothing.
        assertTrue(read(4000, r -> false, "StoppedCounter").isEmpty());

        // The signature "long" matches startReporter(long); 1L restarts polling every second.
        server.invoke(name, "startReporter", new Object[] {1L}, new String[] {"long"});
        // read stops as soon as one StoppedCounter message is kept, so the size is exactly one if
        // any arrives within 30 seconds.
        assertEquals(1, read(30000, r -> !r.isEmpty(), "StoppedCounter").size());
    }

    private static void assertMessage(Map<String, String> message, String type, String... fieldsAndValues) {
        // The expected type serves as the failure text, naming which metric had no message.
        assertNotNull(type, message);
        // The timestamp must be a four-digit year, month, day, 'T', hours and minutes, then 'Z',
        // with no seconds.
        assertTrue(message.get("ts"), message.get("ts").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\dZ"));
        assertEquals(type, message.get("type"));
        assertEquals("kafka", message.get("service"));
        assertEquals("test-cluster", message.get("cluster"));
        assertEquals("test-host", message.get("host"));
        // Arguments come in pairs: the field name, which is also the failure text, then its
        // expected text, as "count", "2" for the histogram.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            assertEquals(fieldsAndValues[i], fieldsAndValues[i + 1], message.get(fieldsAndValues[i]));
        }
    }

    /**
     * Reads topic 'metrics', keeping the messages of the given metric names, until done holds for
     * those kept or the time runs out.
     */
    private static List<Map<String, String>> read(long millis, Predicate<List<Map<String, String>>> done, String... names)
            throws IOException {
        final List<String> wanted = Arrays.asList(names);
        final List<Map<String, String>> kept = new ArrayList<>();
        final long deadline = System.currentTimeMillis() + millis;
        // done is tested before each read, so a predicate already true returns without touching
        // the stream.
        while (!done.test(kept) && System.currentTimeMillis() < deadline) {
            try {
                // next() blocks for up to the consumer's 200 ms timeout before throwing.
                final Map<String, String> message = parse(messages.next().message());
                // Messages of other names are consumed here and dropped.
                if (wanted.contains(message.get("name"))) {
                    kept.add(message);
                }
            } catch (ConsumerTimeoutException e) {
                // Nothing new within the consumer's timeout; look at the clock again.
            }
        }
        return kept;
    }

    // the fields of one flat JSON object, each value as its text
    private static Map<String, String> parse(byte[] message) throws IOException {
        final Map<String, String> fields = new HashMap<>();
        final JsonParser parser = new JsonFactory().createParser(message);
        // The first token is the object's start and is skipped.
        parser.nextToken();
        // The loop ends at the first token that is no field name, normally the closing brace.
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            final String field = parser.getCurrentName();
            // Moves to the value; getText gives numbers and strings alike as text, so 3 is kept as
            // "3".
            parser.nextToken();
            fields.put(field, parser.getText());
        }
        return fields;
    }
}
