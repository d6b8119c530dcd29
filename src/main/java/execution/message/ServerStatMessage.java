package execution.message;

import execution.status.ExecutionUsageStatus;

import java.util.List;

import messaging.AbstractMessage;

import network.NetworkSourceStruct;

/**
 * This message contains the server status.<br>
 */
public class ServerStatMessage extends AbstractMessage implements Comparable<ServerStatMessage> {
    static final long serialVersionUID = 1L;

    private final int backloggedJobCount;
    private final int queuedJobCount;
    private final int runningJobCount;
    private final int totalSlotCount;

    // the ExecutionUsageStat for the current User
    private final List<ExecutionUsageStatus> usageStatusList;

    // available memory
    private double totalMemory;
    private double freeMemory;

    // available virtual memory
    private double totalVirtualMemory;
    private double freeVirtualMemory;

    /**
     * Creates a new <code>ServerStatMessage</code>, with the specified parameters.
     *
     */
    public ServerStatMessage(String source, String sink, List<ExecutionUsageStatus> usageStatusList,
                             int backloggedJobCount, int queuedJobCount, int runningJobCount, int totalSlotCount) {
        super(source, sink, "serverStat");

        // The job counts are stored unchecked. No relation such as running <= total slots is
        // enforced.
        this.usageStatusList = usageStatusList;
        this.backloggedJobCount = backloggedJobCount;
        this.queuedJobCount = queuedJobCount;
        this.runningJobCount = runningJobCount;
        this.totalSlotCount = totalSlotCount;
    }

    /**
     * Sets the current memory information for this <code>ServerStat</code>
     * instance.
     *
     */
    public void setMemory(double total, double free, double virtTotal, double virtFree) {
        this.totalMemory = total;
        this.freeMemory = free;
        this.totalVirtualMemory = virtTotal;
        this.freeVirtualMemory = virtFree;
    }

    /**
     * Returns the total number of running jobs on behalf of the current user
     *
     * @return The total number of running jobs on behalf of the current user
     */
    public int getUsedByCurrentUser() {
        // A null queue means entries from all queues are summed.
        return this.getUsedByCurrentUser(null);
    }

    /**
     * Returns the total number of running jobs for a specific queue
     *
     * @return The total number of running jobs on behalf of the current user
     */
    public int getUsedByCurrentUser(String queue) {
        if (this.usageStatusList == null) {
            return -1;
        }

        int ret = 0;
        for (ExecutionUsageStatus usageStatus : usageStatusList) {
            // Matching is exact equals on the queue name. An entry with a null queue only counts
            // when queue is null.
            if (queue != null && !queue.equals(usageStatus.getQueue())) {
                // Don't add jobs that are executed/queued in another queue
                continue;
            }

            ret += usageStatus.getUsed();
        }
        return ret;
    }

    /**
     * Returns the limit of the amount of possible values within a queue(s) for
     * the running modules: -1 if not available
     *
     * @return The queue limit
     */
    public int getLimitPerUser() {
        return this.getLimitPerUser(null);
    }

    /**
     * Returns the limit of the amount of possible values within a particular queue,
     * in order to launch new instances.
     *
     * @return The limit for the queue
     */
    public int getLimitPerUser(String queue) {
        if (this.usageStatusList == null) {
            return -1;
        }

        int ret = 0;
        for (ExecutionUsageStatus usageStatus : usageStatusList) {
            if (queue != null && !queue.equals(usageStatus.getQueue())) {
                // Don't add limits that are not exposed by the particular queue
                continue;
            }

            ret += usageStatus.getLimit();
        }
        return ret;
    }

    /**
     * Method to get the list of execution usage status of this message
     *
     * @return ExecutionUsageStats
     */
    public List<ExecutionUsageStatus> getUsageStatusList() {
        return usageStatusList;
    }

    /**
     * Returns the number of backlogged jobs on the server
     *
     * @return The number of jobs that are in the backlog
     */
    public int getBackloggedJobCount() {
        return this.backloggedJobCount;
    }

    /**
     * Returns the number of queued jobs on the server for any user
     *
     * @return The number of jobs that are queued
     */
    public int getQueuedJobCount() {
        return this.queuedJobCount;
    }

    /**
     * Returns the number of jobs that are running on the server
     *
     * @return The number of jobs that are running
     */
    public int getRunningJobCount() {
        return this.runningJobCount;
    }

    /**
     * Returns the total number of slots available on the server
     *
     * @return The total number of slots of the server
     */
    public int getTotalSlotCount() {
        return this.totalSlotCount;
    }

    /**
     * Returns the total physical memory of this server
     *
     * @return The total memory
     */
    public double getTotalMemory() {
        return this.totalMemory;
    }

    /**
     * Returns the free physical memory of this server
     *
     * @return The memory
     */
    public double getFreeMemory() {
        return this.freeMemory;
    }

    /**
     * Returns the total virtual memory of this server
     *
     * @return The virtual memory
     */
    public double getTotalVirtualMemory() {
        return this.totalVirtualMemory;
    }

    /**
     * Returns the free virtual memory of this server
     *
     * @return The virtual memory
     */
    public double getFreeVirtualMemory() {
        return this.freeVirtualMemory;
    }

    /**
     * Gets the communicator id from the source address
     *
     * @return The communicator id of the ServerStat message
     */
    public String getCommunicatorID() {
        // With no sender address there is no communicator to extract, so null is returned.
        if (getFrom() == null) {
            return null;
        }

        //Create the network source structure so we can get the communicator id
        NetworkSourceStruct nss = new NetworkSourceStruct(getFrom());
        // The id is parsed from the sender address each time this is called.
        return nss.communicatorID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(ServerStatMessage ssm) {
        // server stat messages are ordered by their source address
        return this.getFrom().compareTo(ssm.getFrom());
    }
}
