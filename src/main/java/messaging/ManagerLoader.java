/*
 * Builds the execution, network and connection managers plus one interface manager, subscribes
 * each to the shared CommandManager in both directions, then starts one thread per manager named
 * after it. loadManagers picks the interface manager from the pipeline.interface system property
 * by prefix and ends the process on an unknown value. startManagers returns the started threads
 * keyed by manager name. Both steps report progress on the splash window.
 */
package messaging;

import execution.ExecutionManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import network.ConnectionManager;
import network.NetworkManager;

import server.ServerManager;

import ui.cli.CLIManager;
import ui.gui.GUIManager;
import ui.gui.SplashWindow;

public class ManagerLoader {
    private static final Logger logger = Logger.getLogger("ManagerLoader");
    private CommandManager cm;
    private String[] clArgs;

    public ManagerLoader(CommandManager cm, String clArgs[]){
        this.cm = cm;
        this.clArgs = clArgs;
    }

    /**
     * Two managers with the same name would both be started, but only the later thread would stay
     * in the returned map.
     */
    public HashMap<String,Thread> startManagers(){
        HashMap<String,Thread> managerThreads = new HashMap<String,Thread>();
        List<Manager> managers = loadManagers();
        // show progress on splash screen
        SplashWindow.SplashWindowProgress swp = SplashWindow.allocSplashWindowProgress(managers.size());
        for(Manager m:managers){

            Thread t = new Thread(m,m.getName());
            managerThreads.put(m.getName(), t);

            // the server manager thread runs at the highest priority
            if (m instanceof ServerManager) {

                t.setPriority(Thread.MAX_PRIORITY);
            }

            // Threads start one by one as the loop runs, so earlier managers may already be
            // running while later ones are being started; all subscriptions were made beforehand
            // in loadManagers.
            t.start();
            swp.increaseProgress(1);
        }
        logger.log(Level.CONFIG, "All managers started!");

        return managerThreads;
    }

    private List<Manager> loadManagers(){
        List<Manager> managers = new LinkedList<Manager>();

        // show progress on splash screen
        SplashWindow.SplashWindowProgress swp = SplashWindow.allocSplashWindowProgress(8);

        // Progress is sized at 8 because each of the four construction stages adds 2; the finally
        // block releases the progress bar even when construction fails.
        try{
            ExecutionManager execMgr = new ExecutionManager(clArgs);
            linkManagers(execMgr);
            swp.increaseProgress(2);

            NetworkManager netMgr = new NetworkManager(clArgs);
            linkManagers(netMgr);
            swp.increaseProgress(2);

            ConnectionManager cMgr = new ConnectionManager(clArgs);
            linkManagers(cMgr);
            swp.increaseProgress(2);

            // An unset property makes startsWith throw, which the catch below turns into a printed
            // stack trace and an empty manager list.
            String pipelineInterface = System.getProperty("pipeline.interface");
            Manager interfaceMgr = null;
            // Matching is by prefix, so any value that begins with one of these class names
            // selects that manager.
            if (pipelineInterface.startsWith("ui.gui.GUIManager")) {
              interfaceMgr = new GUIManager(clArgs);
            } else if (pipelineInterface.startsWith("server.ServerManager")) {
              interfaceMgr = new ServerManager(clArgs);
            } else if (pipelineInterface.startsWith("ui.cli.CLIManager")){
              interfaceMgr = new CLIManager(clArgs);
            } else if (pipelineInterface.startsWith("ui.web.WIManager")) {
               // The web interface manager is loaded by class name through reflection and built
               // with its no-argument constructor, so its class is only needed on the class path
               // at run time.
               ClassLoader cl = getClass().getClassLoader();
               Class servletManager = cl.loadClass("web.gwt.server.ServletManager");
               interfaceMgr = (Manager) servletManager.newInstance();
            } else{
                System.err.println("An unknown interface was encountered (" + pipelineInterface + ")"
                        + ". Exiting");
                System.exit(1);
            }
            if (interfaceMgr != null) {
              linkManagers(interfaceMgr);
            }
            swp.increaseProgress(2);
            
            // Managers are added only after every constructor has returned, so any failure above
            // leaves the list empty and startManagers starts nothing.
            managers.add(execMgr);
            managers.add(netMgr);
            managers.add(cMgr);            
            if (interfaceMgr != null) managers.add(interfaceMgr);
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            swp.release();
        }
        return managers;
    }

    /**
     * Registers the manager and the CommandManager as subscribers of each other.
     */
    protected void linkManagers(Manager manager){
            manager.addSubscriber(cm);
            cm.addSubscriber(manager);

    }



}
