/*
 * Carries a serializable error record whose message and trace text are both fixed at construction.
 */
package execution.status;

import java.io.Serializable;

/**
 * An error recorded for a node or an instance: its message and the stack trace (or the error
 * stream) that goes with it.
 */
public class ExecutionError implements Serializable {

    static final long serialVersionUID = 1L;

    private final String msg;
    private final String stackTrace;

    public ExecutionError(String msg, String stackTrace) {
        this.msg = msg;
        this.stackTrace = stackTrace;
    }

    public String getMsg() {
        return msg;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    @Override
    public String toString() {
        // Only the message, so printing the error leaves the trace out.
        return msg;
    }
}
