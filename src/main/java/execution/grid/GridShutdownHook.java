package execution.grid;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Shutdown hook that shuts down the GridManager when the JVM exits.
 * It also keeps the list of registered grid engines.
 */
public class GridShutdownHook extends Thread
{
    /**
     * getManager may return null here. In that case there is nothing to shut down and only the
     * messages are printed.
     */
    @Override
    public void run()
    {
        System.out.println("Shutting down Pipeline at " + new Date().toString());
        // Now shutdown the GridManager
        GridManager gm = GridManager.getManager();
        if(gm != null) gm.shutdown();
        System.out.println("Pipeline shutdown complete at " + new Date().toString());
    }
    
    /**
     * Register a grid engine
     * @param engine GridEngine to be registered
     */
    public static void registerGridEngine(GridEngine engine)
    {
        synchronized(gridEngineList) {
            gridEngineList.add(engine);
        }
    }
    
    /**
     * Unregister a grid engine
     * @param engine GridEngine which should be unregistered
     */
    public static void unregisterGridEngine(GridEngine engine)
    {
        synchronized(gridEngineList) {
            gridEngineList.remove(engine);
        }        
    }
    
    /**
     * Returns a list of all the grid engines registered
     * @return List of all the grid engines registered
     */
    static public List<GridEngine> getGridEngineList() 
    { 
        return gridEngineList; 
    }
    
    /** The list of GridEngines */
    private final static List<GridEngine> gridEngineList = new LinkedList<>();
}
