/*
 * Routes each ExecutionNode to one of six engines according to where and how it runs, creating
 * each engine and starting its thread on first use. On a server, nodes that are not local go to
 * the client engine or the network engine depending on their host name. Local executable nodes go
 * to the web-service, grid or runtime engine, file-transfer and post-processing nodes go to the
 * file-transfer engine, and any other node is ignored. The volatile engine fields are filled by
 * double-checked locking on the bridge, so concurrent calls create one engine of each kind. stop,
 * stopJob and stopNode act only on engines that exist.
 */
package execution;

import data.LoopIterator;
import data.URL;
import data.module.WebServiceModule;

import entity.EntityRequest;
import entity.dao.InstanceDAO;
import entity.dao.SessionDAO;
import entity.ram.InstanceRAM;

import execution.event.ExecutionListener;
import execution.fileTransfer.FileTransferEngine;
import execution.grid.GridEngine;
import execution.grid.GridShutdownHook;
import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.node.FileTransferNode;
import execution.node.PostProcessingNode;
import execution.runtime.RuntimeEngine;
import execution.webservice.WebServiceEngine;

import pipeline.Constants;

public class ExecutionBridge {

    /**
     * Set false only by reset; once false, execute returns without routing anything.
     */
    private boolean continueToRun;
    /**
     * Read by stop and passed to the grid engine's shutdown; only stopForRestart sets it, and
     * nothing shown sets it back.
     */
    private volatile boolean keepGridJobs;
    private final ExecutionManager executionManager;
    private final boolean useGrid;
    private volatile GridEngine gridEngine;
    private volatile WebServiceEngine webServiceEngine;
    private volatile RuntimeEngine runtimeEngine;
    private volatile NetworkEngine networkEngine;
    private volatile ClientEngine clientEngine;
    private volatile FileTransferEngine fileTransferEngine;
    private final boolean privilegeEscalation;
    private final String nativeSpecification;
    private final String sessionId;
    private final String basepath;

    /**
     *
     * @param executionManager
     * @param useGrid
     * @param privilegeEscalation
     * @param nativeSpecification
     * @param sessionId
     * @param basepath
     */
    public ExecutionBridge(ExecutionManager executionManager, boolean useGrid, boolean privilegeEscalation, String nativeSpecification, String sessionId, String basepath) {
        if (executionManager == null) {
            throw new IllegalArgumentException("ExecutionManager can not be null");
        }

        // The native specification is only handed on to the GridEngine constructor.
        if (nativeSpecification == null) {
            throw new IllegalArgumentException("Native spec can't be null (empty string is ok)");
        }

        if (sessionId == null) {
            throw new IllegalArgumentException("Session id can not be null");
        }

        this.executionManager = executionManager;
        this.useGrid = useGrid;
        this.privilegeEscalation = privilegeEscalation;
        this.nativeSpecification = nativeSpecification;
        this.sessionId = sessionId;
        this.basepath = basepath;

        continueToRun = true;
    }

    public void execute(ExecutionNode executionNode, LoopIterator iterator, ExecutionListener execListener) {

        // Instance -1 means no specific instance; the runtime engine then queues the node's own
        // instances.
        execute(executionNode, iterator, -1, execListener);
    }

    public void execute(ExecutionNode executionNode, LoopIterator iterator, int instance, ExecutionListener execListener) {

        if (!continueToRun) {
            return;
        }

        // Remote routing happens only when the server constant is on; in a process that is not a
        // server, non-local nodes fall through to the local branches.
        if (!executionNode.isLocal()
                && Constants.isServer()) {
            /**
             * CASES 1.executionNode is going to a Client (browser) 2.The
             * executionNode is going to another NS-Server
             */
            if (executionNode.getHostName().equals(URL.CLIENT)) {
                // Before an executable node goes to the client, its finished instances are counted
                // through an entity request limited to the finished state. When that count equals
                // the node's cardinality, for example 4 finished with cardinality 4, the node is
                // marked as needing neither execution nor staging and gets this bridge's base
                // path. It is still queued on the client engine below.
                if (executionNode instanceof ExecutableNode
                        && SessionDAO.exists(executionNode.getSessionId())) {

                    EntityRequest eReq = executionNode.createEntityRequest();

                    // only count instances in the finished state
                    eReq.setState(InstanceRAM.STATE_FINISHED);

                    int numFinishedInstances = InstanceDAO.getNumInstances(eReq);
                    if (numFinishedInstances == ((ExecutableNode) executionNode).getCardinality()) {
                        ExecutableNode executableNode = (ExecutableNode) executionNode;

                        executableNode.setNeedsExecuting(false);
                        executableNode.setNeedsStaging(false);
                        executableNode.setLocalBasePath(basepath);
                    }
                }

                // The first null check skips the lock once the engine exists. The second check,
                // under the lock, stops two threads that both saw null from each creating and
                // starting an engine. The volatile field makes the started engine visible to other
                // threads.
                if (clientEngine == null) {
                    synchronized (this) {
                        if (clientEngine == null) {
                            clientEngine = new ClientEngine(executionManager, this.sessionId);
                            clientEngine.start();
                        }
                    }
                }
                clientEngine.execute(executionNode, iterator, execListener);
            } else {
                if (networkEngine == null) {
                    synchronized (this) {
                        if (networkEngine == null) {
                            networkEngine = new NetworkEngine(executionManager, this.sessionId);
                            networkEngine.start();
                        }
                    }
                }
                networkEngine.execute(executionNode, iterator, execListener);
            }
        } else if (executionNode instanceof ExecutableNode) {
            /**
             * Case : Module runs locally, on the web-service, grid or runtime engine
             */
            ExecutableNode executableNode = (ExecutableNode) executionNode;
            // An executable node marked as not needing execution is dropped here, whichever engine
            // would have run it.
            if (!executableNode.needsExecuting()) {
                return;
            }
            if (executableNode.getModule() instanceof WebServiceModule) {
                if (webServiceEngine == null) {
                    synchronized (this) {
                        if (webServiceEngine == null) {
                            webServiceEngine = new WebServiceEngine(privilegeEscalation);
                            webServiceEngine.start();
                        }
                    }
                }
                webServiceEngine.execute(executableNode, iterator, execListener);
            } else if (useGrid) {
                if (gridEngine == null) {
                    synchronized (this) {
                        if (gridEngine == null) {
                            // The grid engine takes its session id from the first executable node
                            // that reaches it, not from this bridge. It is registered with
                            // GridShutdownHook before its thread starts.
                            gridEngine = new GridEngine(privilegeEscalation,
                                    nativeSpecification, executableNode.getSessionId());
                            GridShutdownHook.registerGridEngine(gridEngine);

                            gridEngine.start();
                        }
                    }
                }
                
                // Unlike the runtime engine, the grid engine always receives the instance,
                // including -1.
                gridEngine.execute(executableNode, iterator, execListener, instance);

            } else {
                if (runtimeEngine == null) {
                    synchronized (this) {
                        if (runtimeEngine == null) {
                            runtimeEngine = new RuntimeEngine(privilegeEscalation, this.sessionId);
                            runtimeEngine.start();
                        }
                    }
                }

                if (instance == -1) {
                    //queue instances on this node
                    runtimeEngine.execute(executableNode, iterator, execListener);

                } else {
                    // queue instances on subsequent nodes
                    runtimeEngine.execute(executableNode, iterator, execListener, instance);
                }

            }
        } else if (executionNode instanceof FileTransferNode
                || executionNode instanceof PostProcessingNode) {
            if (fileTransferEngine == null) {
                synchronized (this) {
                    if (fileTransferEngine == null) {
                        fileTransferEngine = new FileTransferEngine(executionManager, privilegeEscalation);
                        fileTransferEngine.start();
                    }
                }
            }
            fileTransferEngine.execute(executionNode, iterator, execListener);
        }
    }

    /**
     * Stops only the engines created so far. isPause reaches just the runtime and web-service
     * engines; the grid engine terminates its jobs unless the process is stopping (stopForRestart).
     * The network, client and file-transfer engines are not interrupted.
     */
    public void stop(boolean isPause) {
        if (gridEngine != null) {
            gridEngine.shutdown(keepGridJobs);
            gridEngine.interrupt();
        }

        if (runtimeEngine != null) {
            runtimeEngine.shutdown(isPause);
            runtimeEngine.interrupt();
        }
        if (networkEngine != null) {
            networkEngine.shutdown();
        }

        if (clientEngine != null) {
            clientEngine.shutdown();
        }

        if (fileTransferEngine != null) {
            fileTransferEngine.shutdown();
        }

        if (webServiceEngine != null) {
            webServiceEngine.shutdown(isPause);
            webServiceEngine.interrupt();
        }

    }

    /**
     * The process stops: the processes it started end as in a pause, and grid jobs keep running,
     * so that the next start restores them by their job id.
     */
    public void stopForRestart() {
        keepGridJobs = true;
        stop(true);
    }

    /**
     * The job id goes to both the grid and runtime engines, since this bridge does not record
     * which engine holds a job; web-service jobs are not reached.
     */
    public void stopJob(String jobid) {
        if (gridEngine != null) {
            gridEngine.terminateJob(jobid);
        }
        if (runtimeEngine != null) {
            runtimeEngine.removeJob(jobid);
        }
    }

    /**
     * Stopping a node reaches the runtime, grid and web-service engines; nodes queued on the
     * client, network or file-transfer engines are left alone.
     */
    public void stopNode(String nodeid) {
        if (runtimeEngine != null) {
            runtimeEngine.removeJobsByNode(nodeid);
        }

        if (gridEngine != null) {
            gridEngine.terminateJobsByNode(nodeid);
        }

        if (webServiceEngine != null) {
            webServiceEngine.removeJobsByNode(nodeid);
        }
    }

    public void reset() {
        // The flag is cleared first so that later execute calls return at once; the runtime and
        // web-service engines then get a non-pause shutdown.
        this.continueToRun = false;
        stop(false);
    }
}
