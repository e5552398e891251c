package com.dorrotor.jflash;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A background thread which scans the inbox to copy new files into the in memory filesystem
 */

class InboxDaemon extends Thread {
    // constants
    /**
     * The location in which the inbox and outbox are created, removed at startup and after execution
     */
    private final String rootpath = FileLocations.rootpath;

    /**
     * The location of the inbox, removed at startup and after execution
     */
    private final String inbox = FileLocations.inbox;

    //utility vars
    /**
     * Whether or not the daemon is in the process of copying over the contents
     * of the Inbox
     *
     */
    private boolean scanning = false;

    /**
     * The in memory filesystem the inbox is copied into
     */
    private static FileSystem fs;

    /**
     * The logger, reports any errors
     */
    private static final Logger logger = LogManager.getLogger();

    //debugging
    private static final int mb =1024*1024;
    private Runtime runtime;

    /**
     * Creates an instance of an inbox daemon. Daemon will be called to manually
     * update the file system before files in the filesystem are accessed
     *
     *
     * @see #copy(File[])
     */

    public InboxDaemon(FileSystem fileSystem){
        super("InboxDaemon");
        fs = fileSystem;
        runtime = Runtime.getRuntime();
    }

    /**
     * Helper function to copy files from the inbox into the in memory filesystem. Skips
     * files which are locked, and extracts files from directories into the filesystem.
     * Copied files and directories are deleted from the disk.
     *
     * @param files list of files to be examined and copied
     */
    private void copy(File [] files){

        if (files != null) {
            //collect all the names of locked files
            ArrayList<String> lockedNames = new ArrayList<>();
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".lock")) {
                    //grab name without the ".lock" extension
                    lockedNames.add(name.substring(0, name.length() - 5));
                }
            }

            for (File file : files) {
                if (!file.isDirectory()) {
                    boolean locked = false;
                    String name = file.getName();
                    for (String lName : lockedNames) {
                        locked = locked || lName.equals(name);
                    }

                    if (!(name.endsWith(".lock") || locked)) {
                        try {
                            Files.copy(file.toPath(),
                                    fs.getPath("/work/", name),
                                    StandardCopyOption.REPLACE_EXISTING);
                            file.setWritable(true);
                            file.delete();
                        } catch (IOException ex) {
                            logger.error("Unable to copy a file out of the in memory file system \n" +
                                    "Please try running this tool as an administrator/root \n");
                            Messages.CallSupport();
                            FileLocations.wipeFiles();
                            System.exit(1);
                        }
                        catch (OutOfMemoryError ex)
                        {
                            Dbg.Error("Used Memory:" + (runtime.totalMemory() - runtime.freeMemory())/mb);
                            Dbg.Error("Free Memory:" + runtime.freeMemory()/mb);
                            Dbg.Error("Total Memory:" + runtime.totalMemory()/mb);
                            Dbg.Error("Max Memory:" + runtime.maxMemory()/mb);
                            System.exit(1);
                        }

                    }
                } else {
                    file.mkdirs();
                    copy(file.listFiles());
                    file.setWritable(true);
                    file.delete();
                }
            }
        }
    }

    /**
     * Forces a daemon to scan the inbox for changes and copy them as needed
     *
     */
    public void pollDir() {

        if (!scanning) {

            scanning = true;
            File feedingFolder = new File(rootpath + inbox);
            File[] files = feedingFolder.listFiles();
            copy(files);

            scanning = false;
        }
        while (scanning) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
    }



    /**
     * Polls the inbox once a second until the thread is interrupted,
     * then polls it one last time
     */
    @Override
    public void run(){
        //loops until this thread is interrupted
        while (!Thread.interrupted()) {
            try {
                Thread.sleep(1000);
                pollDir();
            } catch (InterruptedException e) {
                break;
            }
        }
        pollDir();
    }
}
