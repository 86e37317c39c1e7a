/*
 * Marker type handed with each metric to the reporter's metric-processing callbacks.
 */
package io.selrelor.metrics.kafka;

interface Context {
}
