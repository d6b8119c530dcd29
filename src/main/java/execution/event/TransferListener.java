/*
 * Single callback that signals a transfer has completed.
 */
package execution.event;

public interface TransferListener {
    void transferCompleted();
}
