package com.dorrotor.jflash;

import java.io.File;

/**
 *
 * This class is intended to hold some of the most important file locations used by jflash
 * These file locations have been extracted into this single class so that if the locations
 * need to be changed, only this class needs to change.
 *
 * @see Main
 */
class FileLocations {

    /**
     * The location in which the inbox and outbox are created, removed at startup and after execution
     */
    public static final String rootpath = System.getProperty("java.io.tmpdir");

    /**
     * The location of the outbox, removed at startup and after execution
     */
    public static final String outbox = "/outbox/";

    /**
     * The location of the inbox, removed at startup and after execution
     */
    public static final String inbox = "/inbox/";


    /**
     * Deletes the inbox and outbox held by the filesystem. called on startup and
     * before termination to ensure no files are left behind or unintentionally copied.
     */
    public static void wipeFiles(){
        //clears out the outbox
        File outDir = new File(rootpath+outbox);
        outDir.mkdirs();
        deleteContents(outDir);
        outDir.delete();

        // clears out the inbox
        File inDir = new File(rootpath+inbox);
        inDir.mkdirs();
        deleteContents(inDir);
        inDir.delete();
    }

    /**
     * Deletes all of the files in the supplied directory, recursing into
     * subdirectories.
     *
     * @param dir the directory which is to be emptied.
     * @see #wipeFiles()
     */
    private static void deleteContents(File dir){
        for(File f: dir.listFiles()){
            if(f.isDirectory()){
                deleteContents(f);
                f.delete();
            }else{
                f.setWritable(true);
                f.delete();
            }
        }
    }
}
