/*
 * Logging hooks for strings, numbers and free text whose bodies are empty, so every call returns
 * without output while callers still evaluate the arguments.
 */
package com.velvodex.pandora.utility;

public class LogUtils {
	
	public static void LogValue(String text, String value) {
	}
	
	public static void LogValue(String text, int value) {
	}
	
	public static void LogValue(String text, long value) {
	}
	
	public static void LogValue(String text, float value) {
	}
	
	public static void LogValue(String text, double value) {
	}
	
	public static void LogContent(String text) {
	}
}
