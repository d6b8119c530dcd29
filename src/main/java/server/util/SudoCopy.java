package server.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import util.NativeCalls;

/**
 * Copies a file or directory as another user by running cp through sudo, and can stop that copy
 * later by killing its process as the same user.
 */
public class SudoCopy {

    private final String cp = "cp";
    private String command;
    private String[] commandArgs;
    private String src;
    private String dst;
    private String username;

    private Integer processId; //Process ID of the running copy

    /**
     * Creates a sudoCopy object that copies src to dst as the given user
     * @param username
     * @param src
     * @param dst
     */
    public SudoCopy(String username, String src, String dst) {

        File dstFile = new File(dst);
        File dstParent = dstFile.getParentFile();

        File srcFile = new File(src);

        // A destination without a parent is taken relative to the source's directory
        if(dstParent == null)
        {
            File srcParent = srcFile.getParentFile();
            if(srcParent != null)
                dst = srcParent.getPath() + File.separator + dst;
        }

        // Quoting is only for the logged text in command; exec uses commandArgs, which passes each
        // path as one argument without a shell.
        String quotedSrc = src.contains(" ") ? "\"" + src + "\"" : src;
        String quotedDst = dst.contains(" ") ? "\"" + dst + "\"" : dst;

        StringBuilder cmdBuilder = new StringBuilder("sudo -u ");
        
        cmdBuilder.append(username);
        cmdBuilder.append(" ");
        cmdBuilder.append(cp);
        //Copy recursively (r), follow symbolic links (L), and preserve mode, ownership, timestamps (p)
        cmdBuilder.append(" -rLp ");
        cmdBuilder.append(quotedSrc);
        cmdBuilder.append(" ");
        cmdBuilder.append(quotedDst);

       
        
        this.command = cmdBuilder.toString();
        // "--" ends cp's option parsing, so a path beginning with "-" is taken as a file and not
        // as an option.
        this.commandArgs = new String[] { "sudo", "-u", username, cp, "-rLp", "--", src, dst };
        this.src = src;
        this.dst = dst;
        this.username = username;
        this.processId = null;
    }

    /**
     * @return the return code of the command
     */
    public int doCopy() {

        //Create the destination directory structure as the user before copying
        File dstFile = new File(this.dst);
        File dstParent = dstFile.getParentFile();

        // This is null only when neither dst nor src had a parent in the constructor.
        if (dstParent == null) { 
            //Log an error and give up, the destination directory can't be determined
            System.err.println("SudoCopy: Error source (" + this.src + ") and destination (" + this.dst + ") files do not have parent files.");
            return -1;
        }

        //If the parent doesn't exist then create directory
        if (!dstParent.exists()) {
            // The directory is made as the user so that cp, running as that user, can write into
            // it.
            NativeCalls.makeDir(dstParent.getPath(), username);
        }

        //Execute the command
        Process p = null;
        try {
            long startTime = System.currentTimeMillis();
            p = Runtime.getRuntime().exec(this.commandArgs);


            processId = (int) p.pid();


            int rv = p.waitFor();
            long duration = System.currentTimeMillis() - startTime;
            if (rv == 0){
                Logger.getLogger(SudoCopy.class.getName()).log(Level.INFO, "<< sudoCopy DONE: {0} [{1}ms]", new Object []{this.command, duration});
            }else {
                Logger.getLogger(SudoCopy.class.getName()).log(Level.WARNING, "<< sudoCopy FAILED: {0} [{1}ms]", new Object []{this.command, duration});
            }
            return rv;            
        } catch(Exception ex) {
            Logger.getLogger(SudoCopy.class.getName()).log(Level.SEVERE, "Unable to sudo copy: " + this.command + '\n', ex);
        } finally {
            if (p != null) {
                NativeCalls.releaseProcess(p);
            }
        }
        return -1;
    }

    /**
     * stop a currently running copy
     */
    public void stopCopy() {
        // processId is set only after doCopy has started the process, so before that, and once
        // the process has ended, there is nothing to stop.
        if (processId == null) { return; }
        ProcessHandle sudo = ProcessHandle.of(processId).orElse(null);
        if (sudo == null) { return; }

        List<String> cmd;
        Process killProcess = null;
        try {
            // The pid belongs to the sudo process that exec started, which runs as root; the
            // user may kill only the processes below it, cp among them.
            cmd = new ArrayList<String>(Arrays.asList("sudo", "-u", username, "kill"));
            Iterator<ProcessHandle> copy = sudo.descendants().iterator();
            while (copy.hasNext()) {
                cmd.add(String.valueOf(copy.next().pid()));
            }
            killProcess = Runtime.getRuntime().exec(cmd.toArray(new String[0]));
            killProcess.waitFor();
        } catch(Exception ex) {
            Logger.getLogger(SudoCopy.class.getName()).log(Level.SEVERE, "SudoCopy: Unable to kill process " + processId + '\n', ex );
        }finally {
            if (killProcess != null) {
                NativeCalls.releaseProcess(killProcess);
            }
        }
    }

    public String getCommand() {
        return command;
    }



}
