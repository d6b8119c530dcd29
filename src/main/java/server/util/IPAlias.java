/*
 * Brings up the failover address as an IP alias on this machine with ifconfig, and arranges for it
 * to be dropped once the server process ends. The constructor resolves the local address and the
 * target address. addIPAlias picks an interface name, either from preferences or by finding the
 * interface holding the local address plus its first free sub interface number. It then runs
 * ifconfig and starts a background shell that removes the alias later.
 */
package server.util;

import data.PreferencesConstants;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import pipeline.Preferences;

import util.NativeCalls;

public class IPAlias {

    /**
     * Prefix for every ifconfig call. It runs through sudo, so the account running the server must
     * be allowed to run /sbin/ifconfig that way.
     */
    private final String ifconfig = "sudo /sbin/ifconfig ";
    private final String netmask = "netmask 255.255.255.0";
    /**
     * This host's address as returned by InetAddress.getLocalHost, used to find the primary
     * interface.
     */
    private final String localIPAddress;
    /**
     * The address the alias will carry, resolved from the name passed to the constructor.
     */
    private final String hostIPAddress;

    public IPAlias(String address) throws UnknownHostException {
        localIPAddress = InetAddress.getLocalHost().getHostAddress();
        hostIPAddress = InetAddress.getByName(address).getHostAddress();
    }

    public void addIPAlias() {
        try {
            long startTime = System.currentTimeMillis();

            String selectedInterface = Preferences.getPreferences().getPref(
                    PreferencesConstants.KEY_FailoverAliasInterface);

            // An empty interface preference turns on automatic discovery. Otherwise both the
            // interface and the sub interface number come from preferences; for example, eth0 and
            // 1 give eth0:1.
            if (selectedInterface.length() == 0) {
                selectedInterface = getPrimaryInterface();
                //Get an available eth:X subinterface to assign this alias IP
                selectedInterface += (":" + getAvailableSubInterfaceNum(
                        selectedInterface));
            } else {
                selectedInterface += (":" + Preferences.getPreferences().getPref(
                        PreferencesConstants.KEY_FailoverAliasSubInterfaceNum));
            }

            if (selectedInterface.contains(":")) {
                //Add this alias only if we got an available subinterface no.
                String command = ifconfig + " " + selectedInterface + " " +
                        hostIPAddress + " " + netmask;

                // add IP alias
                Process p = Runtime.getRuntime().exec(command);
                // waitFor blocks until ifconfig exits so its exit code can decide success; a
                // non-zero code skips the remover process.
                int exitCode = p.waitFor();

                NativeCalls.releaseProcess(p);

                if (exitCode != 0) {
                    System.err.println("Failed to create IP Alias on " + selectedInterface +
                            " (ifconfig exit code " + exitCode + ")");
                    return;
                }
            }

            System.out.println("IP Alias created on " + selectedInterface + " [" +
                    (System.currentTimeMillis() - startTime) + "ms]");

            // The remover starts only after the alias was created.
            createIPAliasRemoverProcess(selectedInterface);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String getAvailableSubInterfaceNum(String ifcName) throws
            IOException {
        // Only the first read of each ifconfig output, at most 512 bytes, is examined.
        byte[] buff = new byte[512];
        String prefix = "inet addr";

        //Iterate through eth:0 - eth:254 subinterfaces
        //to find the first free one, which is not used currently.
        for (int i = 0; i < 255; i++) {
            // A number counts as free when its ifconfig output lacks "inet addr". For example, if
            // :0 and :1 show an address and :2 does not, "2" is returned.
            Process p = Runtime.getRuntime().exec(ifconfig + " " + ifcName + ":" +
                    i);
            int numRead = p.getInputStream().read(buff);
            NativeCalls.releaseProcess(p);

            String output = numRead > 0 ? new String(buff, 0, numRead) : "";
            int index = output.indexOf(prefix);

            if (index == -1) {
                return Integer.toString(i);
            }
        }

        System.err.println("Failed to find available sub interface for " +
                ifcName);
        System.err.println(
                "All sub interfaces ( 0-254 ) are busy. Try to start server with custom FailoverAliasSubInterfaceNum property" +
                ifcName);
        System.err.println("Exiting Pipeline");
        // When all 255 numbers are taken the JVM exits, and the return below is not reached.
        System.exit(1);
        return null;
    }

    /**
     * Gets the interface that is associated with the local IP Address.
     */
    private String getPrimaryInterface() throws SocketException {
        // Scans interfaces in the order the JVM lists them and stops at the first one holding the
        // local address. The server exits if that same interface already holds the target address.
        // Returns null when no interface holds the local address.
        String ifcName = null;
        Enumeration<NetworkInterface> nicsEnum = NetworkInterface.getNetworkInterfaces();
        NetworkInterface nic;

        while (nicsEnum.hasMoreElements()) {
            nic = nicsEnum.nextElement();

            Enumeration<InetAddress> addressesEnum = nic.getInetAddresses();
            boolean hasHostAddress = false;

            while (addressesEnum.hasMoreElements()) {
                InetAddress inetAddress = addressesEnum.nextElement();
                String currentIP = inetAddress.getHostAddress();

                if (currentIP.equals(localIPAddress)) {
                    ifcName = nic.getName();
                } else if (currentIP.equals(hostIPAddress)) {
                    hasHostAddress = true;
                }
            }

            if (ifcName != null) {
                if (hasHostAddress) {
                    System.err.println("ERROR: Can't create IP alias for failover.\n" +
                            "The " + ifcName + " interface already has an IP " +
                            hostIPAddress + ".\n" + "Exiting Pipeline");
                    System.exit(1);
                }

                break;

            }
        }

        return ifcName;
    }

    /**
     * Starts a background shell that checks every 2 seconds with ps whether the process whose id
     * is in running.pid in the working directory is still running. Once that process is gone, the
     * shell runs ifconfig down on the alias and then any configured post script.
     */
    private void createIPAliasRemoverProcess( String interfaceName ) {
        String dropAliasCmd = ifconfig + " " + interfaceName + " down";
        int sleepSeconds = 2;
        String processIdPath = "running.pid";
        try
        {
            BufferedReader input = new BufferedReader( new FileReader( processIdPath ) );
            String processIdStr = input.readLine();

            // script waits for the pipeline process to stop running
            // then drops the alias address.
            StringBuilder script = new StringBuilder();
            script.append( "while ps -p " );
            script.append( processIdStr );
            script.append( " > /dev/null;" );
            script.append( "do sleep " ).append( sleepSeconds ).append( "; " );
            script.append( "done; " );
            script.append( dropAliasCmd );

            String postScript = Preferences.getPreferences().getPref( PreferencesConstants.KEY_FailoverPostScript );
            // The post script is added on its own line, so it runs after the alias is dropped.
            if ( postScript.length() > 0 )
                script.append( "\n" ).append( postScript );

            String[] nargs = new String[ 3 ];
            nargs[ 0 ] = "/bin/sh";
            nargs[ 1 ] = "-c";
            nargs[ 2 ] = script.toString();
            Runtime.getRuntime().exec( nargs );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

    }
}
