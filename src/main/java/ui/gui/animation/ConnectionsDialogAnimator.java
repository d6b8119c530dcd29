package ui.gui.animation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import ui.gui.dialogs.ConnectionsDialog;
import ui.gui.table.JTableButton;
import ui.gui.table.LiveConnectionsModel;

import util.TimeCalculator;

/**
 * Class for animating the ConnectionsDialog
 */
public class ConnectionsDialogAnimator implements ActionListener {
    
    private Timer timer;
    private int counter;
    private ConnectionsDialog cd;
    private LiveConnectionsModel lcm;
    
    /** 
     * Creates a new instance of ConnectionsDialogAnimator 
     * @param cd The associated ConnectionsDialog
     */
    public ConnectionsDialogAnimator(ConnectionsDialog cd) {
        this.cd = cd;
        lcm = cd.getLiveConnectionsModel();
        counter = 0;
        // Fires every 1000 ms on the Swing event thread, so connected times advance one second per
        // tick. It starts at once and keeps running while the dialog is hidden.
        timer = new Timer(1000, this);
        timer.start();
    }
    
    /**
     * Method for animation
     * 
     * @param e The ActionEvent thrown by the Timer class
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // While hidden, ticks do nothing, and no rows are updated or removed.
        if(cd.isVisible()) {

            // update the time of currently connected applications
            // (column 3: button, column 5: timestamp, column 1: connected time)
            Long birthTime = null;
            JTableButton button;
            int numRows = lcm.getRowCount();

            for(int i=0; i<numRows; i++) {
                // Column 3 holds the row's JTableButton. Only the label "Disconnect" marks a live
                // connection.
                button = (JTableButton)lcm.getValueAt(i, 3);
                if(button.getText().equals("Disconnect")) {
                    birthTime = (Long)lcm.getValueAt(i, 5);
                    // Column 5 holds the event time as a Long in milliseconds. For example, a row
                    // stamped 90000 ms ago shows a 90-second duration.
                    long connectedTime = System.currentTimeMillis()-birthTime;
                    lcm.setValueAt(TimeCalculator.getDuration(connectedTime), 
                                               i, 1);
                }
            }

            // clear all pending rows or apps who could not connect
            // after being listed for 10 seconds or more
            for(int i=0; i<numRows; i++) {
                button = (JTableButton)lcm.getValueAt(i, 3);
                String buttonText = button.getText();
                if(buttonText.equals("Authentication failed") ||
                        buttonText.equals("Authentication rejected") ||
                        buttonText.equals("Handshake failed") ||
                        buttonText.equals("Incompatible versions") ||
                        buttonText.equals("Server not found") ||
                        buttonText.equals("Bad hostname") ) {
                    long eventTime = (Long)lcm.getValueAt(i, 5);
                    long duration = System.currentTimeMillis()-eventTime;
                    // Failed rows stay listed until more than 10000 ms after their event time.
                    if(duration > 10*1000L) {
                        // Both counters must shrink together. Otherwise the loop would skip the
                        // shifted row and read past the last row.
                        lcm.removeRow(i);
                        numRows--; // decrement row count
                        i--; // the next row has shifted into this index
                    }
                }
            }
        }
    }
}
