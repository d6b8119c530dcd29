/*
 * Registers one listener on a StatusSubscriberManager for session "41" and checks that it hears,
 * in call order, each subscriber added to that session and the one removed, identified by
 * communicator id. The string list records the events, so its toString shows both which events
 * came and in what order.
 */
package execution.status;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StatusSubscriberManagerTest {

    @Test
    public void theListenersOfASessionHearOfASubscriberThatLeaves() {
        final List<String> heard = new ArrayList<String>();
        StatusSubscriberManager manager = new StatusSubscriberManager();
        manager.addListener(new StatusSubscriberListener() {
            @Override
            public void statusSubscriberAdded(StatusSubscriber subscriber) {
                heard.add("added " + subscriber.communicatorId);
            }

            @Override
            public void statusSubscriberRemoved(StatusSubscriber subscriber) {
                heard.add("removed " + subscriber.communicatorId);
            }
        }, "41");
        manager.addSubscriber("Client", "41", "c1", null);
        manager.addSubscriber("Client", "41", "c2", null);
        manager.removeSubscriber("41", "c1");

        assertEquals("[added c1, added c2, removed c1]", heard.toString());
    }
}
