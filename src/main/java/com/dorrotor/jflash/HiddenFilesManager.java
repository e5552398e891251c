package com.dorrotor.jflash;

import com.google.common.jimfs.Configuration;
import com.google.common.jimfs.Jimfs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An abstraction of the in memory filesystem. Provides methods to
 * list all files, select specific files and, delete files from the filesytem, read and
 * calculate the MD5 of files in the filesystem. New files arrive through the inbox.
 *
 * The class also provides a restricted outlet for files to leave the memory filesystem
 * in a manner suitable for the fastboot process. Since files in the in memory filesystem
 * have no paths accessible from the context of the fastboot process, it
 * is necessary to temporarily expose these files.
 *
 * All lower level Exceptions thrown by various filesystem operations are handled by
 * destroying the filsystem and ending the program.
 * @see #HiddenFilesManager()
 * @see #expose(String) 
 */
class HiddenFilesManager
{
    //constants
    /**
     * The location in which the inbox and outbox are created, removed at startup and after execution
     */
    private final String rootpath = FileLocations.rootpath;

    /**
     * The location of the outbox, removed at startup and after execution
     */
    private final String outbox = FileLocations.outbox;

    /**
     * The location of the inbox, removed at startup and after execution
     */
    private final String inbox = FileLocations.inbox;

    /**
     * The instance of the inbox daemon
     * @see InboxDaemon
     */
    private static InboxDaemon inboxDaemonThread;

    /**
     * The logger, reports any errors
     */
    private static final Logger logger = LogManager.getLogger();

    /**
     * The in memory filesystem managed by this filesystem
     * @see Configuration
     * @see Jimfs
     * @see FileSystem
     */
    private static final FileSystem fs;
    static {
        Configuration cfg = Configuration.unix();
        fs = Jimfs.newFileSystem(cfg);
    }

    /**
     * Initializes an instance of a HiddenFilesManager, creating an inbox daemon as necessary
     *
     * The system creates an inbox and an outbox to facilitate file transfer
     * in and out of the in memory filesystem, and empties them.
     */
    public HiddenFilesManager(){

        if(inboxDaemonThread == null) {
            inboxDaemonThread = new InboxDaemon(fs);
            inboxDaemonThread.start();
        }

        //creates folders for files to be copied in and out of the App
        File outDir = new File(this.rootpath+this.outbox);
        outDir.mkdirs();
        deleteContents(outDir);

        File inDir = new File(this.rootpath+this.inbox);
        inDir.mkdirs();
        deleteContents(inDir);
    }

    private void forceInboxScan() {
    	inboxDaemonThread.pollDir();
    }
	  
    /**
     * List all the files in the filesystem and returns their paths as Strings
     *
     * @return a list of files in the filesystem as path Strings
     *
     * @see #searchHidden(String) 
     */
    public List<String> lsHidden(){

        // force copy from inbox
        forceInboxScan();

        List<String> fileNames = new ArrayList<>();
        try (DirectoryStream<Path> directoryStream =
                     Files.newDirectoryStream(fs.getPath("/work/"))) {

            for (Path path : directoryStream) {
                fileNames.add(path.toString());
            }

        } catch (IOException ex){
            logger.error("An error occured while reading the contents of the in-memory filesystem. \n" +
                    "Please use this tool on a different computer. \n");
            Messages.CallSupport();
            FileLocations.wipeFiles();
            System.exit(1);
        }
        return fileNames;
    }

    /**
     * Searches the in memory filesystem for a file name matching the supplied query
     *
     * If multiple files are found only the first one found will be returned
     *
     * @param query a String representing a fileName to search for. Does not need to be a
     *              complete file name.
     * @return hidden a String representing an in memory filepath, or null if none matches
     *
     * @see #lsHidden() 
     */
    public String searchHidden(String query) {
        // force copy from inbox
        forceInboxScan();

        List<String> files = lsHidden();
        for(String file : files){
            if (file.contains(query)){
                return file;
            }
        }
        return null;
    }

    /**
     * Exports a file from the in memory filesystem to a java.io.File
     * A .lock file is created next to the exposed copy in the outbox
     *
     * @param hidden is a path to a file in in the in memory filesystem
     * @return exposed is the resulting copy as a File object
     *
     * @see File
     */
    public File expose(String hidden){

        // force copy from inbox
        forceInboxScan();

        File lock = new File(rootpath+this.outbox+"/"+fileName(hidden)+".lock");
        File exposed = new File(rootpath+this.outbox+"/"+fileName(hidden));
        try{
            lock.createNewFile();
            Files.copy(fs.getPath(hidden), exposed.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return exposed;
        }
        catch (IOException e)
        {
            boolean success = true;
            if(exposed.exists()) {
                success = success && exposed.setWritable(true);
                success = success && exposed.delete();
            }
            if(lock.exists()) {
                success = success && lock.setWritable(true);
                success = success && lock.delete();
            }
            logger.error("There was an error while copying a file out of the in memory filesystem \n"+
                    "\tPlease try running this tool again as an administrator/root \n");
            Messages.CallSupport();
            FileLocations.wipeFiles();
            System.exit(1);
        }
        return null;
    }

    /**
     * Open and read a file at the supplied path into a String
     *
     * @param filename is a in memory filesystem path to a file
     * @return the file as a String
     */
    public String readFile(String filename){

        // force copy from inbox
        forceInboxScan();

        Path file = fs.getPath(filename);
        StringBuilder contents = new StringBuilder();
        try (BufferedReader reader =
                    Files.newBufferedReader(file, StandardCharsets.US_ASCII)){
            String line;
            while ((line = reader.readLine()) != null){
                contents.append(line).append("\n");
            }
        }catch (IOException ex){
            logger.error("There was an issue while reading a hidden file \n"+
                    "Please try running this tool again \n");
            Messages.CallSupport();
            FileLocations.wipeFiles();
            System.exit(1);
            return null;
        }
        return contents.toString();
    }

    /**
     * Reads a file containing a MD5 signature and returns its first 32 characters
     * in upper case as the MD5 signature
     *
     *
     * @param filename is the file path of the text file
     * @return the MD5 signature as a string
     */
    public String readMD5FromFile(String filename){
        String line = readFile(filename);
        return line.substring(0,32).toUpperCase();
    }

    /**
     * Creates the MD5 signature of a file stored at the supplied path using the current systems
     * Message Digest Algorithms
     *
     * @param filename is the file path of a file in the in memory filesystem
     * @return the MD5 signature as a string
     */
    public String calculateMD5(String filename){

        // force copy from inbox
        forceInboxScan();

        Path file = fs.getPath(filename);

        try {

            MessageDigest md = MessageDigest.getInstance("MD5");
            try (InputStream is = Files.newInputStream(file)) {
                byte[] dataBytes = new byte[1024];

                int nread;
                while ((nread = is.read(dataBytes)) != -1) {
                    md.update(dataBytes, 0, nread);
                }
            }
            byte[] mdbytes = md.digest();
            StringBuilder sb = new StringBuilder("");
            for (byte mdbyte : mdbytes) {
                sb.append(Integer.toString((mdbyte & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString().toUpperCase();

        }catch (IOException ex) {
            logger.error("There was an issue while calculating the hash of the update package \n" +
                    "Please try running this tool again on a different computer \n");
            Messages.CallSupport();
            FileLocations.wipeFiles();
            System.exit(1);
        }catch (NoSuchAlgorithmException ex) {
            logger.error("An MD5 hashing algorithm could not be found on this machine. \n" +
                    "Please use this tool on a different computer. \n");
            FileLocations.wipeFiles();
            System.exit(1);
        }
        return null;
    }

    /**
     * Deletes the file specified from the in memory filesystem
     * This file must no longer be exposed
     *
     * @param fileName is the in memory file path of the file to be deleted
     */
    public void deleteHidden(String fileName){

        // force copy from inbox
        forceInboxScan();

        try{
            Files.delete(fs.getPath(fileName));
        }catch (IOException ex){
            logger.error("Warning: Attempted to delete a file which no longer exists");
        }
    }

    /**
     * Deletes all the files in the given folder and its subfolders.
     * The folders themselves are kept.
     *
     * @param folder is the folder to delete the contents of
     */
    private void deleteContents(File folder)
    {
        for(File f: folder.listFiles()){
            if(f.isDirectory()){
                deleteContents(f);
            } else {
                deleteExposed(f);
            }
        }

    }

    /**
     * Deletes the specified exposed file from the disk
     *
     * @param toDelete is a file which has been exposed and is no longer needed
     */
    public void deleteExposed(File toDelete){
        toDelete.setWritable(true);
        toDelete.delete();
    }

    /**
     * Extracts the File name from the supplied inmemory file path
     * returns the substring after the last forward slash
     *
     * @param s is a hidden file path
     * @return a file name e.g. "pppppp" from "/work/ppppp"
     * @see #expose(String)
     */
    private String fileName(String s){
        return s.substring(s.lastIndexOf('/') + 1, s.length());
    }
}
