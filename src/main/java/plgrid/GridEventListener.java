/*
 * Callback through which the engine hands over several job events in one call.
 */
package plgrid;

import java.util.List;

import plgrid.event.GridEvent;

/**
 * Receives the engine's job events in batches.
 */
public interface GridEventListener {
    void eventOccurred(List<GridEvent> events);
}
