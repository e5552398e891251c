/*
 * Static helpers that print debugging text to standard output: tags with the calling method's name
 * and line number taken from the stack trace, level-prefixed messages, heap figures in megabytes,
 * exception stack traces, and a pause until a key is pressed.
 */
package com.dorrotor.jflash;

import java.io.IOException;

// adds static debugging support for some commonly used methods
public class Dbg {
	/**
	 * Bytes per megabyte; the integer division below rounds down, so 1,572,864 bytes prints as 1.
	 */
	private static final int mb =1024*1024;

	private static String getDbgMethod()
	{
		// Index 3 skips getStackTrace, this helper and the public Dbg method, naming that method's
		// caller.
		return Thread.currentThread().getStackTrace()[3].getMethodName();
	}
		
	private static String getDbgLine()
	{
		return String.format("%d",Thread.currentThread().getStackTrace()[3].getLineNumber());
	}

	public static void Method(String tag)
	{
		System.out.println(tag + " " + getDbgMethod());
	}
	
	public static void Line(String tag)
	{
		System.out.println(tag + " " + getDbgMethod() + " " + getDbgLine());
	}
	
	public static void Msg(String msg)
	{
		System.out.println(msg);
	}
	
	public static void Error(String msg)
	{
		System.out.println("[ERROR]-"+msg);
	}

	public static void Warn(String msg)
	{
		System.out.println("[WARN]-"+msg);
	}

	public static void Info(String msg)
	{
		System.out.println("[INFO]-"+msg);
	}

	public static void Enter(String tag)
	{
		System.out.println("\n"+tag + " +++" + getDbgMethod());
	}

	public static void Leave(String tag)
	{
		System.out.println(tag + " ---" + getDbgMethod()+"\n");
	}
	
	public static void Mem()
	{
		Runtime runtime = Runtime.getRuntime();
		System.out.println("Used Memory:" + (runtime.totalMemory() - runtime.freeMemory())/mb);
		System.out.println("Free Memory:" + runtime.freeMemory()/mb);
		System.out.println("Total Memory:" + runtime.totalMemory()/mb);
		System.out.println("Max Memory:" + runtime.maxMemory()/mb);
		// The figures are printed before these collections are requested.
		Runtime.getRuntime().gc();	
		Runtime.getRuntime().gc();
		System.gc();
		System.gc();
	}
	
	public static void Exception(Exception e)
	{
		e.printStackTrace(System.out);		
	}
	
	public static void WaitUser()
	{
		System.out.println("Press any key to continue");
		try{
			// Blocks until one byte arrives; an IOException is ignored.
			System.in.read();
		}
		catch(IOException e){
			
		}
	}
}
