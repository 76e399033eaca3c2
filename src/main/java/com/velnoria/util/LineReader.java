/*
 * Reads a UTF-8 text file line by line. If any step of opening fails, the constructor releases
 * whatever it had opened and throws FileNotFoundException. readLine returns null at end of file,
 * or after an IOException, which also closes everything. closeQuietly must be called when reading
 * ends, and readLine must not follow it, since reader is then null.
 */
package com.velnoria.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LineReader {
	private InputStream input = null;
	private InputStreamReader inputReader = null;
	private BufferedReader reader = null;
	
	public LineReader(String fileName) throws FileNotFoundException {
		try {
			input = new FileInputStream(fileName);
			inputReader = new InputStreamReader(input, "utf-8");
			reader = new BufferedReader(inputReader);
		} catch (Exception e) {
	      	closeQuietly();
	    	throw new FileNotFoundException();
		}	
	}
	
	/**
	 * Closes the reader, then the stream reader, then the stream, ignoring errors; nulling each
	 * one makes a repeated call do nothing.
	 */
	public void closeQuietly() {	  
	    if (reader != null) {
	      try {
	        reader.close();
	      } catch (Exception e) {
	      }
	      reader = null;
	    }
	    if (inputReader != null) {
	    	try {
	    		inputReader.close();
	    	} catch (Exception e) {
	    	}
	    	inputReader = null;
	    }
	    if (input != null) {
	    	try {
	    		input.close();
	    	} catch (Exception e) {
	    	}
	    	input = null;
	    }
	}
	
	/**
	 * Null therefore means either end of file or a read error; after an error the streams are
	 * already closed.
	 */
	public String readLine() {	
		try {			
			return reader.readLine();
		} catch (IOException e) {
	      	closeQuietly();
		}	
		return null;
	}
}
