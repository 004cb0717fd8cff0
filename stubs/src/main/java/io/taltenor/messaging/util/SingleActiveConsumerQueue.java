/*
 * Replacement of the maker's messaging library (not the real thing): a durable queue on which the
 * broker delivers to one consumer at a time, across all instances.
 */
package io.taltenor.messaging.util;

import java.util.HashMap;
import java.util.Map;

import org.springframework.amqp.core.Queue;

public class SingleActiveConsumerQueue extends Queue {

    public SingleActiveConsumerQueue(String name) {
        super(name, true, false, false, new HashMap<>(Map.of("x-single-active-consumer", true)));
    }
}
