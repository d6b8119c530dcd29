package server.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import network.net.Communicator;
import network.net.CommunicatorCollector;

/**
 * TimeoutConnectionThread is a thread that controls the connection timeout. The thread has an
 * interval timer. At the beginning of each interval, the thread will go through
 * every Communicator and check their last received timer. if the time difference
 * between the current time and the last received time is greater than timeoutMultiplier * interval,
 * and the Communicator does not answer a ping,
 * the thread will consider the connection with such Communicator timeout and will disconnect.
 *
 *
 */
public class TimeoutConnectionThread extends Thread {


    private int intervalSec;
    private int timtoutMultiplier;
    /**
     * Checked once per pass, so a stop request takes effect after the current sleep of up to
     * intervalSec seconds.
     */
    private boolean continueToRun;


    public TimeoutConnectionThread(int intervalSec, int timtoutMultiplier) {
        this.intervalSec = intervalSec;
        this.timtoutMultiplier = timtoutMultiplier;
        continueToRun = true;
        setName("TimeoutConnectionThread");
    }


    /**
     * set the continueToRun flag of the thread
     * if flag is set true, the thread will go on
     * if flag is set false, the thread will be ended 
     *
     * @param b the new value of the flag
     */
    public void setContinueToRun(boolean b) {
        this.continueToRun = b;
    }

    public int getIntervalSec() {
        return intervalSec;
    }

    public void setIntervalSec(int intervalSec) {
        this.intervalSec = intervalSec;
    }

    public int getTimtoutMultiplier() {
        return timtoutMultiplier;
    }

    public void setTimtoutMultiplier(int timtoutMultiplier) {
        this.timtoutMultiplier = timtoutMultiplier;
    }

    @Override
    public void run() {
        while (continueToRun) {
            // Read on every pass, so a new interval from setIntervalSec applies from the next
            // pass.
            long sleepTime = 1000L * intervalSec;
            CommunicatorCollector cc = CommunicatorCollector.getCommunicatorCollector();
            for(String communicatorID: cc.generalCommunicatorKeySet()) {
                Communicator communicator = cc.getGeneralCommunicator(communicatorID);
                // A key with no communicator is dropped so it is not checked again.
                if(communicator == null) {
                    cc.removeGeneralCommunicator(communicatorID);
                    continue;
                }
                long lastRcvd = communicator.getLastActivityTime();
                // With multiplier 3 and interval 10, the cutoff is 3 * 10 * 1000 = 30000 ms before
                // now.
                long cutoffTimeMillis = System.currentTimeMillis() - (timtoutMultiplier * intervalSec * 1000L);
                if(lastRcvd < cutoffTimeMillis) {
                    //last receive time is before the threshold
                    //timeout the communicator
                    //only if the lastRcvd != 0, meaning the comunicator already made contacts
                    if (lastRcvd != 0 && !communicator.ping()){
                        Logger logger = Logger.getLogger(TimeoutConnectionThread.class.getName());
                        logger.log(Level.WARNING, "Commmunicator {0} timeout.",  communicator.getID());
                        communicator.timeoutCommunicator();
                        //also remove the communicator
                        cc.removeGeneralCommunicator(communicatorID);
                    }                    

                }
            }

            try {
                Thread.sleep(sleepTime);
            } catch(Exception ex) {
                Logger logger = Logger.getLogger(TimeoutConnectionThread.class.getName());
                logger.log(Level.SEVERE, "TimeoutConnectionThread encountered an error\n", ex);
            }
        }
    }

}
