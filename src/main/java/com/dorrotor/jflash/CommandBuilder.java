package com.dorrotor.jflash;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * For a given upgrade package procedure, this class will select a sequence of Commands 
 * to execute in order. The selected commands are parsed from a flashing shell script.
 *
 */
class CommandBuilder {

	private final HiddenFilesManager hm;
	/**
	 * The logger, reports any errors
	 */
	private static final Logger logger = LogManager.getLogger();	
	/**
	 * The default flashing script, used when the upgrade package brings none of its own.
	 */
	
	private final static String standardShellScript =
			"OUTROOT=Android/\n" +
			"AMSSROOT=AMSS/\n" +			
			"\n" +
			"fastboot flash partition $AMSSROOT/gpt_both0.bin\n" +
			"fastboot flash sbl1 $AMSSROOT/sbl1.mbn\n" +
			"fastboot flash tz $AMSSROOT/tz.mbn\n" +
			"fastboot flash sec $AMSSROOT/sec.dat\n" +
			"\n" +
			"fastboot flash bluetooth $AMSSROOT/BTFM.bin\n" +
			"\n" +
			"fastboot flash hyp $AMSSROOT/hyp.mbn\n" +
			"fastboot flash modem $AMSSROOT/NON-HLOS.bin\n" +
			"fastboot flash pmic $AMSSROOT/pmic.mbn\n" +
			"fastboot flash rpm $AMSSROOT/rpm.mbn\n" +
			"fastboot flash sdi $AMSSROOT/sdi.mbn\n" +
			"\n" +
			"fastboot flash aboot $OUTROOT/emmc_appsboot.mbn\n" +
			"fastboot flash boot $OUTROOT/boot.img\n" +
			"fastboot flash cache $OUTROOT/cache.img\n" +
			"fastboot flash userdata $OUTROOT/userdata.img\n" +
			"fastboot flash system $OUTROOT/system.img\n" +
			"fastboot flash persist $OUTROOT/persist.img\n" +
			"fastboot flash recovery $OUTROOT/recovery.img\n" +
			"fastboot reboot";

    /**
     * Constructor. Creates the HiddenFilesManager used to look up command arguments.
     */
    public CommandBuilder(){

    		hm = new HiddenFilesManager();
    			
    }
    
    /**
     * Returns the default command list, which will flash a device
     *
     * @return the commandList as a List
     */
    List<Command> getCommands(){
        return getCommands(standardShellScript);
    }
    
    /**
     * Builds the command list from the fastboot lines of the given script.
     * Arguments are resolved to files in the in memory filesystem by their file name.
     *
     * @param scriptContents the script to parse
     * @return the commands in script order
     */
    List<Command> getCommands(String scriptContents)
    {
		String[] lines = scriptContents.split("\n");
		ArrayList<Command> commands = new ArrayList<>();
		
		for(String line:lines)
		{
			if (!line.split("\\s+", 2)[0].equals("fastboot"))
				continue;			
			String[] parts = line.split("\\$");
			if(parts.length == 2)
			{
				String argPath = parts[1];
				String argName = argPath.substring(argPath.lastIndexOf('/') + 1, argPath.length());
				argName = argName.trim();
				String argument = hm.searchHidden(argName);
				if(argument == null)
				{
					logger.error("'"+argName+"' Could not be found in the JIMFS\n");
					Messages.CallSupport();
					FileLocations.wipeFiles();
					System.exit(1);
					return null;
				}		
				commands.add(new Command(parts[0], argument));
			}
			else if(parts.length == 1)
				commands.add(new Command(line, null));
		}
		
		return commands;
    }

}
