package com.dorrotor.jflash;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Representation of a single fastboot command. Divides the base command and the argument
 * so they can be executed separately
 *
 * During execution the logs from the fastboot tool are echoed back out.
 * runCommand() does not return until the fastboot thread has a return code, stalling
 * until fastboot is forced out of a nonresponsive state
 * All Exceptions are handled by wiping the application
 * @see #Command(String, String)
 * @see #runCommand(String)
 */

class Command {

    //class variables

    /**
     * The command which a fastboot command will be split into
     */
    private final String command;
    /**
     * The argument which a fastboot command will be split into. null if there is no argument
     */
    private final String argument;


    //static stuff

    /**
     * The logger, reports any errors or relays output from fastboot
     */
    private static final Logger logger = LogManager.getLogger();



    // Process stuff
    /**
     * An instance of a Process, encapsulates the running fastboot process.
     */
    private Process p;
    /**
     * The BufferedReader set to the STDout of p, which carries its STDerr too
     */
    private BufferedReader stdout;
    /**
     * The exitCode of p. returned by the fastboot executable
     */
    private int exitVal = -1;

    /**
     * Constructor which builds the object with the provided fastboot command and argument
     *
     *
     * @param command is the command component of the fastboot command
     * @param argument is the argument component of a fastboot command. Could be null
     */
    public Command(String command, String argument){

        this.command = command;
        this.argument = argument;
    }

    /**
     * Getter which retrieves he command component of the specified fastboot command
     *
     * @return this.command is a fastboot command without any arguments
     */
    public String getCommand() {

        return command;
    }

    /**
     * Getter which retrieves he argument component of the specified fastboot command
     *
     * @return this.argument is the argument used with a fastboot command.
     * Could be null if there is none
     */
    public String getArgument(){

        return argument;
    }

    /**
     * Creates and starts another process which executes a fastboot command.
     * While the process is running, the BufferReaders for the Process are translated into log output
     * Only returns if the fastboot command returns an exit status of '0', otherwise the application exits
     * @param command is the command component of the fastboot command
     */

    void runCommand(String command){

        execute(command);

        while(isRunning()){

            updateLogs();
        }
        // relays what a process that ended before the first check wrote
        updateLogs();
        try {
            stdout.close();
        } catch (IOException ignored) {
            // all of the output has been relayed already
        }



        int exitCode = exitCode();

        switch (exitCode){

            case 0:
                break;
            default: logger.error("'"+command+"' Encountered an error and finished with exit code "+ Integer.toString(exitCode));
                FileLocations.wipeFiles();
                System.exit(exitCode);
        }
    }



    /**
     * Starts a new process to run a fastboot command
     * The command component is added to the end of a hardcoded location and executed.
     *
     * @param command is the command component of the fastboot command
     */
    private void execute(String command){
        p = start(command);

        stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));


        logger.info("");
        String baseCommand = command.substring(0,command.lastIndexOf(' '));
        logger.info(baseCommand);
    }

    /**
     * Starts the fastboot executable at its hardcoded location with the given command,
     * its STDerr merged into its STDout.
     * If it can't be started, the application exits
     *
     * @param command is the fastboot command, starting with "fastboot"
     * @return the started fastboot process
     */
    Process start(String command){
        try {
            String osName = System.getProperty("os.name" );
            if (osName.contains("Linux")){
                return new ProcessBuilder(("./AdbFastboot/" + command).split("\\s+")).redirectErrorStream(true).start();
            } else {
                return new ProcessBuilder(("AdbFastboot\\" + command).split("\\s+")).redirectErrorStream(true).start();
            }
        } catch (IOException e) {
            logger.error("An unexpected error occurred while running '"+command+"'\n"+
                    "Please try running this tool again, maybe on a different machine \n");
            Messages.CallSupport();
            FileLocations.wipeFiles();
            System.exit(1);
            return null;
        }
    }

    /**
     * Reads any new output from the fastboot process and logs it as a string. fastboot gives its
     * output to STDerr, which start() merges into STDout so that neither pipe can fill unread.
     * If there is an IO Exception, the application turns off
     */
    private void updateLogs(){

        String line;

        try {
            while ((line = stdout.readLine() ) != null) {
                logger.info(line);
            }
        } catch (IOException e) {
            logger.error("There was an issue while executing a fastboot command. \n" +
                    "Please try running this application again, possibly on a different computer \n");
            Messages.CallSupport();
            FileLocations.wipeFiles();
            System.exit(1);
        }
    }

    /**
     * Returns the current exit Code of the fastboot process
     * @return the exit value of the fastboot process
     */
    private int exitCode(){
        return exitVal;
    }

    /**
     * Checks the exit status of the fastboot process
     * @return false if the process has exited, true if it is still running
     */
    private boolean isRunning(){

        try {
            exitVal = p.exitValue();
            return false;
        }   catch(IllegalThreadStateException e) {
            return true;
        }
    }
}
