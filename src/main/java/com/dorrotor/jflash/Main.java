package com.dorrotor.jflash;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The central command center of jflash. On startup,
 *  it validates the system it is being called from and
 * sets up the packages default hidden file filesystem.
 * Then it hands control over to a security provider which negotiates and
 * loads the update package into the in memory file system
 * Then, it creates and executes the command sequence accordingly.
 * @see #main(String[]) 
 */
public class Main{

	// static vars
    /**
     * The logger, reports any errors
     */
    private static final Logger logger = LogManager.getLogger();

    /**
     * Upon initialization, the program takes an upgrade package to flash
     * (load the package with a secure zip provider and attempts to flash the device using fastboot.
     *
     * @param args If run from a terminal the arguments used to call this program.
     *             With a single argument it is the file name of the ZIP file containing the
     *             Upgrade Package. With more arguments, the second to last one is the file name
     *             and a last argument of "NoPrompt" disables prompting.
     *
     */
    public static void main(String[] args) {
        
    	boolean prompt = true;
    	
    	Dbg.Msg("jflash V1.3");
        
        // validates then executes the provided command line with arguments
        if(args.length == 0){
            logger.error("jflash v1.3: Dorrotor Android device flashing tool \n" +
            	"\n" +
        		"Usage: java -jar -Xms1G -Xmx1G jflash.jar <path> \n" +
        		"\n" +
        		"       Opens the upgrade package at the provided path and \n" +
        		"       flashes its content onto a connected device\n");
            FileLocations.wipeFiles();
            System.exit(0);
        }
        
        Dbg.Msg(" Memory allocation " +Runtime.getRuntime().totalMemory());
        
        if (Runtime.getRuntime().totalMemory() < 1000000000D){
        	logger.error("This utility uses an in memory filesystem, meaning it needs a bunch of RAM.\n" +
        			"Please call java with the arguments -Xms1G -Xmx1G to give the JVM 1GB of RAM\n");
            FileLocations.wipeFiles();
			System.exit(1);
		}

        HiddenFilesManager hm = new HiddenFilesManager();

        String path;
        if(1 == args.length)
        {
            path = args[args.length - 1];
        }
        else
        {
        	path = args[args.length - 2];
        	String extra = args[args.length - 1];
        	if (extra.equalsIgnoreCase("NoPrompt"))
        		prompt = false;
        }
        
        // passes control over to the security provider
        SecureZipProvider szp = new SecureZipProvider();
        szp.open(path, prompt);


        try {Thread.sleep(1000);}catch (InterruptedException ex){
            // nothing to do
        }

        // sets up either the standard set of commands or the set of commands the security provider set
        List<Command> commands;
        CommandBuilder cb = new CommandBuilder();
        if (szp.hasOwnScript()){
            commands = cb.getCommands(szp.getScript());
        }else{
            commands = cb.getCommands();
        }
        for(Command c : commands){
            String argument = c.getArgument();
            if(argument != null){
                File f = hm.expose(argument);
                String command = c.getCommand() + " " + f.getAbsolutePath();
                c.runCommand(command);
                hm.deleteExposed(f);
            }else {
                c.runCommand(c.getCommand());
            }
        }

        Dbg.Msg("Finished");
        FileLocations.wipeFiles();
        System.exit(0);
    }
}
