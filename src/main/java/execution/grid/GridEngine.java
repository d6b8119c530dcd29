/*
 * Runs executable nodes on a grid. execute loads the node's unfinished instances from the store
 * and reattaches those that already carry a job id through GridManager.restoreJob. It reports
 * already finished and cancelled instances, then queues one GridExecuteNodeCommand for the
 * instances still lacking a job. activeJobs maps job id to GridJob; it is filled and emptied
 * through addActiveJob and removeActiveJob and read by terminateJobsByNode and
 * terminateActiveJobs. keepRunning, checked throughout execute, lets shutdown halt the loop, and a
 * JVM shutdown hook calls shutdown(true), which leaves grid jobs running.
 */
package execution.grid;

import data.LoopIterator;
import data.PreferencesConstants;

import entity.EntityRequest;
import entity.dao.InstanceDAO;
import entity.ram.ConcreteInstanceRAM;
import entity.ram.InstanceRAM;

import execution.AbstractScheduler;
import execution.command.GridExecuteNodeCommand;
import execution.event.ExecutionListener;
import execution.event.NodeEvent;
import execution.node.ExecutableNode;
import execution.userManagement.UserManagement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Constants;
import pipeline.Preferences;

import plgrid.GridJobSubmitInfo;

public class GridEngine extends AbstractScheduler {
    
    // Active jobs by job id
    private final ConcurrentHashMap<String, GridJob> activeJobs = new ConcurrentHashMap<String, GridJob>();
    /**
     * Node name to the millisecond time at which terminateJobsByNode last ran for it, read back
     * through getNodeRestartTime.
     */
    private final Map<String, Long> nodeRestartTimes = Collections.synchronizedMap(new HashMap<String, Long>());
    private boolean privilegeEscalation;
    private String nativeSpecification;
    private static final Logger logger = Logger.getLogger(GridEngine.class.getName());
    
    private Thread shutdownHook;
    
    public GridEngine(boolean privilegeEscalation, String nativeSpecification, String sessionId) {
        // Null is refused, but an empty specification is passed unchanged into every
        // GridJobSubmitInfo and command built here.
        if (nativeSpecification == null) {
            throw new IllegalArgumentException("Native spec was null. (Empty string is permissible)");
        }
        this.privilegeEscalation = privilegeEscalation;
        this.nativeSpecification = nativeSpecification;
        // The hook calls shutdown(true), so on JVM exit the scheduler stops but the submitted grid
        // jobs are not terminated.
        shutdownHook = new Thread() {
            public void run() {
                shutdown(true);
            }
        };
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        setName("GridEngine::"+sessionId);
    }
    
    /**
     * A theOnlyInstance of -1 covers every unfinished instance of the node; any other value
     * restricts the work to that one instance number. Nothing happens once the scheduler has been
     * shut down.
     */
    public void execute(ExecutableNode node, LoopIterator iterator, ExecutionListener executionListener, int theOnlyInstance) {
        
        if (!keepRunning) {
            return;
        }
        
        UserManagement um = UserManagement.getUserManagement();
        
        try {
        	boolean executeNeeded = false;
        	GridManager gridManager = GridManager.getManager();
            
            // #1 the following section tries to restore active jobs if any
            EntityRequest eReq = node.createEntityRequest(iterator);
            List<InstanceRAM> instances;
			// Example: with theOnlyInstance 3, only instance 3 is fetched; if it does not exist
			// the list stays empty and the node is reported complete below.
			if (theOnlyInstance == -1) {
				eReq.setState(InstanceRAM.STATE_NOTFINISHED); // get all instances which haven't finished yet
				instances = InstanceDAO.getInstances(eReq, true);
			}
			else {
				eReq.setInstance(theOnlyInstance);
				instances = new ArrayList<InstanceRAM>();
				InstanceRAM onlyInstance = InstanceDAO.get(eReq, true);
				if (onlyInstance != null) {
					instances.add(onlyInstance);
				}
			}
            if (instances.isEmpty()) {
            	// No instances found, so notify the listener that we are done
            	executionListener.nodeComplete(eReq);
            	return;
            }
            // Cardinality is the node's total instance count, so fewer unfinished instances means
            // some already ended. Example: cardinality 10 with 7 unfinished leads to finished and
            // cancelled lookups that can report up to 3 instances.
            int cardinality = node.getCardinality();
            int notCompletedSize = instances.size();
            if (!keepRunning) {
            	return;
            }
            // #2 if some instances are already finished, report the completed and cancelled ones
            if (cardinality > notCompletedSize) {
            	// Report the completed instances
                eReq.setInstance(null);
                // With the instance filter cleared on the line above, this state query spans all
                // instances of the node, even when theOnlyInstance named a single one.
                eReq.setState(InstanceRAM.STATE_FINISHED); // "Completed" state
                List<InstanceRAM> completedInstances = InstanceDAO.getInstances(eReq, false); // get instances of this node which have "Completed" state
                List<Integer> completedInstanceNumbers = new LinkedList<Integer>();
                for (InstanceRAM instance : completedInstances) {
                    completedInstanceNumbers.add(instance.getNumber());
                }
                if (!completedInstances.isEmpty()) {
                	node.fireInstancesCompleteEvent(iterator, completedInstanceNumbers);
                }
                
                // Report the cancelled instances
                eReq.setInstance(null);
                eReq.setState(InstanceRAM.STATE_CANCELLED); // Cancelled Status
                List<InstanceRAM> cancelledInstances = InstanceDAO.getInstances(eReq, false); // get instances of this node which have "Cancelled" state
                List<Integer> cancelledInstanceNumbers = new LinkedList<Integer>();
                for(InstanceRAM instance : cancelledInstances){
                    cancelledInstanceNumbers.add(instance.getNumber());
                }
                if(!cancelledInstances.isEmpty()){
                    node.fireInstancesEvent(NodeEvent.TYPE.CANCEL, iterator, cancelledInstanceNumbers);
                }
            }
            List<Integer> initializingInstanceNumbers = new ArrayList<Integer>();
            long lastUpdate = 0;
            
            // Instances with a job id were already submitted and are handed back to GridManager
            // for monitoring. Those without one still need submission and are covered together by
            // a single command after the loop.
            for (InstanceRAM instance : instances) {
            	ConcreteInstanceRAM concreteInstance = (ConcreteInstanceRAM) instance;
            	
            	// provide way to shutdown this thread
            	if (!keepRunning) {
            		// Clearing executeNeeded keeps a shut-down engine from queueing a command for
            		// instances seen before the break.
            		executeNeeded = false;
            		break;
            	}
            
            	String jobId = concreteInstance.getJobId();
            	
            	// if an instance had errors, we do not want to retry it
            	if (concreteInstance.getErrors() != null && concreteInstance.getErrors().size() > 0) {
            		continue;
            	}
            	
                if (jobId != null && jobId.length() != 0) {
    
                    // Create a gridJobSubmitInfo object for this active job
                    GridJobSubmitInfo gjsi = new GridJobSubmitInfo();
                    gjsi.setNativeSpecification(nativeSpecification);
                    gjsi.setPrivilegeEscalation(privilegeEscalation);
                    String username = Constants.getMappedUser(node.getUsername());
                    gjsi.setUsername(username);
                    
                    // The template holds what a later resubmission needs: instance, iteration,
                    // this engine, the node, the listener and the submit info.
                    GridJobTemplate gjt = new GridJobTemplate();
                    gjt.setInstance(instance.getNumber());
                    gjt.setIteration(instance.getIteration());
                    gjt.setGridEngine(this);
                    gjt.setExecutableNode(node);
                    gjt.setExecutionListener(executionListener);
                    gjt.setSubmitInfo(gjsi);
                    
                    gridManager.restoreJob(jobId, gjt);
                    // With user management enabled, each restored instance is also recorded there.
                    if(um.isEnabled()) {
                        um.insert(node, instance.getNumber());
                    }
                }
                else {
                    initializingInstanceNumbers.add(instance.getNumber());
                    executeNeeded = true;
                }
                // fire the init events in batches, at most every 500 ms
                
                if(System.currentTimeMillis() - lastUpdate >= 500 && !initializingInstanceNumbers.isEmpty())
                {	
                	// Because lastUpdate starts at 0, the first instance needing submission is
                	// reported at once. Later ones collect for at least 500 ms, so a loop lasting
                	// 1.2 s fires INIT here about three times.
                	node.fireInstancesEvent(NodeEvent.TYPE.INIT, iterator, initializingInstanceNumbers);
                	initializingInstanceNumbers.clear(); //clear the not fired list
                	lastUpdate = System.currentTimeMillis();
                }
                
            }
            
            // Flushes the instances collected since the last timed batch, so each one gets its
            // INIT event, also after a break for shutdown.
            if (!initializingInstanceNumbers.isEmpty()) {
                node.fireInstancesEvent(NodeEvent.TYPE.INIT, iterator, initializingInstanceNumbers);
            }
            
            // At most one command is queued per call, however many instances lacked a job id.
            if (executeNeeded) {
                
                // issue a new execution command *AFTER* we processed previously running instances
                putCommand(new GridExecuteNodeCommand(node, iterator, this, executionListener, privilegeEscalation, nativeSpecification, -1));
                
            }
            
        } catch (InterruptedException ex) {
            node.fireErrorEvent(iterator, "Interrupted while trying to put Grid Execution Node Command for " + node.getName(), ex);
            logger.log(Level.SEVERE, "Interrupted while trying to put Grid Execution Node Command for " + node.getName(), ex);
        } 
        
    }

    /**
     * pipelineShutdown true is the path taken by the JVM hook. The jobs stay on the grid and the
     * hook is left alone, since Runtime.removeShutdownHook throws IllegalStateException once
     * shutdown is in progress.
     */
    public void shutdown(boolean pipelineShutdown) {
        shutdownScheduler();
        
        // terminate all active jobs unless the whole pipeline is shutting down
        if (!pipelineShutdown) {
            terminateActiveJobs();
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        }
        
        // Unregistration from GridShutdownHook happens on both paths.
        GridShutdownHook.unregisterGridEngine(this);
    }

    /**
     * Stops the job through GridManager first, then drops it from activeJobs.
     */
    public void terminateJob(String jobId) {
        GridManager.getManager().terminateJob(jobId);
        removeActiveJob(jobId);
    }

    /**
     * The restart time is recorded before any job is terminated, so getNodeRestartTime already
     * reflects the restart while jobs are being stopped.
     */
    public void terminateJobsByNode(String nodeName) {
        long startTime = System.currentTimeMillis();
        nodeRestartTimes.put(nodeName, startTime);

        // A ConcurrentHashMap view may be iterated while terminateJob removes entries; this does
        // not throw ConcurrentModificationException.
        for (GridJob job : activeJobs.values()) {
        	if (job.getGridJobTemplate().getExecutableNode().getName().equals(nodeName)) {
                terminateJob(job.getJobID());
            }
        }
    }
    
    private void terminateActiveJobs() {
        if (activeJobs.isEmpty()) {
            return;
        }
        
        // With array jobs enabled, task ids look like parent.task and each distinct parent is
        // terminated once. Example: 42.1 and 42.2 collapse to 42, while 43 stays 43.
        boolean useSGEArrayJobs = Boolean.parseBoolean(Preferences.getPreferences().getPref(PreferencesConstants.KEY_GridUseArrayJobs));
        
        // With array jobs, the tasks are terminated through their parent job id
        Set<String> jobIds = new HashSet<String>();
        for (String jobId : activeJobs.keySet()) {
            if (useSGEArrayJobs && jobId.contains(".")) {
                jobIds.add(jobId.substring(0, jobId.indexOf(".")));
            }
            else {
                jobIds.add(jobId);
            }
        }
        // Terminate all the jobs
        for (String jobId : jobIds) {
            terminateJob(jobId);
        }
    }
    
    /**
     * Returns 0 for a node never passed to terminateJobsByNode.
     */
    public long getNodeRestartTime(String nodeName) {
        if (nodeRestartTimes.containsKey(nodeName)) {
            return nodeRestartTimes.get(nodeName);
        }
        return 0;
    }
    
    /**
     * Keyed by job id, so a second job with the same id replaces the first.
     */
    public void addActiveJob(GridJob job) {
        activeJobs.put(job.getJobID(), job);
    }
    
    public void removeActiveJob(GridJob job) {
        if (job != null) {
            removeActiveJob(job.getJobID());
        }
    }
    
    public void removeActiveJob(String jobId) {
        if (jobId != null) {
            activeJobs.remove(jobId);
        }
    }
}
