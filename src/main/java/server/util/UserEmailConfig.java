/*
 * Holds a user's email address and whether they want notice when a session is done or is deleted.
 */
package server.util;

import java.io.Serializable;

public class UserEmailConfig implements Serializable{
    public String email;
    public boolean notifySessionDone;
    public boolean notifySessionDelete;
    
    static final long serialVersionUID = 1;
    
    public UserEmailConfig(String email, boolean notifySessionDone, boolean notifySessionDelete){
        this.email = email;
        this.notifySessionDone = notifySessionDone;
        this.notifySessionDelete = notifySessionDelete;
    }
    
    /**
     * Leaves email null; both notify flags keep Java's default of false.
     */
    public UserEmailConfig(){
       this.email = null; 
    }

    public String getEmail() {
        return email;
    }

    public boolean isNotifySessionDone() {
        return notifySessionDone;
    }

    public boolean isNotifySessionDelete() {
        return notifySessionDelete;
    }
      
}
