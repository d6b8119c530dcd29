package execution.postAction;

import entity.ram.SessionRAM;

import execution.controllers.ExecutionGraphController;
import execution.event.ExecutionListener;
import execution.event.InstanceCompleteEvent;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import util.ThreadPool;

/**
 * Takes queued post action collections and executes their actions, then
 * dispatches the instance completion to a thread pool so that this thread
 * can return to the queue.
 */
public class PostActionThread extends Thread {
    private final LinkedBlockingQueue<PostActionCollection> queue = new LinkedBlockingQueue<>();
    private final ExecutionListener execListener;
    private final SessionRAM session;
    /**
     * Three pool threads run the completeAfterPostActions calls so that a slow completion does not hold up
     * the queue. shutdownNow interrupts them.
     */
    private final ThreadPool threadPool = ThreadPool.createFixed(3, "InstanceCompleteRunnable");
    
    public PostActionThread(
            ExecutionListener execListener,
            SessionRAM session) {
        this.execListener = execListener;
        this.session = session;
        this.setName("PostActionThread::"+session.getId());
    }
    
    public void add(PostActionCollection pac) {
        queue.add(pac);
    }
    
    /**
     * Returns null if interrupted while waiting. The catch-all in run() then logs the resulting
     * exception and goes back to waiting.
     */
    public PostActionCollection take() {
        try {
            return queue.take();
        } catch(InterruptedException ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    @Override
    public void run() {
        while(true) {
            try {
                PostActionCollection pac = take();
                
                // A null event is the shutdown marker added by shutdown().
                if(pac.getEvt() == null) {
                    // null evt indicates shut down
                    break;
                }
                // Actions run one after another on this thread, and all of them finish before the
                // completion is dispatched.
                for(PostAction action : pac.getActions()) {
                    action.execute(session, pac.getEvt(), pac.getNode(), pac.getIteration());
                }
                // Instance Complete MUST be called
                if(this.execListener instanceof ExecutionGraphController) {
                    InstanceCompleteRunnable icr = new InstanceCompleteRunnable(
                        pac.getEvt());
                    threadPool.execute(icr);
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Runnable class for completion of instance so that the main PostActionThread
     * is not blocked by the call to the ExecutionGraphController.completeAfterPostActions.
     */
    private class InstanceCompleteRunnable implements Runnable
    {
        private final InstanceCompleteEvent evt;
        
        private InstanceCompleteRunnable(InstanceCompleteEvent evt) {
            this.evt = evt;
        }
        
        @Override
        public void run() {
            try {
                // Pool threads are reused, so the name shows the current session, node and
                // iteration while running, and the finally block resets it to idle.
                Thread.currentThread().setName(
                    getClass().getSimpleName()+ 
                        "::"+PostActionThread.this.session.getId()+"-"+evt.getNodeName()+":"+
                        (evt.getIterator() != null ? evt.getIterator().toString() : ""));
                ExecutionGraphController graphController = (ExecutionGraphController)execListener;
                graphController.completeAfterPostActions(evt);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                Thread.currentThread().setName(
                    getClass().getSimpleName()+ 
                        "::"+PostActionThread.this.session.getId()+" (idle)");
            }
        }
    }
    /**
     * Pending collections are discarded first. After the drain the marker is next to be taken, and
     * anything added behind it never runs.
     */
    public void shutdown() {
        // Remove all
        queue.drainTo(new LinkedList<>());
        // And put shut down at head of line.
        queue.add(new PostActionCollection());
        // Interrupts completions in progress and drops queued ones.
        threadPool.shutdownNow();
    }
}
