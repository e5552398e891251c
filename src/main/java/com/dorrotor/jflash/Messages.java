package com.dorrotor.jflash;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * User reported issue recommended solutions
 * Contains pre-scripted responses for known error conditions
 */
public class Messages {

	 /**
     * The logger, reports the messages
     */
    private static final Logger logger = LogManager.getLogger();

	public static void CallSupport(){
		
		logger.error("\tIf you keep seeing this message contact Dorrotor Support.\n");
	}
}
