/*
 * Decides whether a remote file may not be edited by matching its name against a fixed list of
 * image, video, audio, office, archive and binary extensions.
 */
package ixdeno.client.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteFileEdit_FileTypeValidator {

	
	
	public static void main(String[] args2) {

		System.out.println(isFileTypeNotSupported("abcd sda.tif"));
		
	}
	
	
	public static boolean isFileTypeNotSupported(String remoteFileName) {
		
		// (?i) makes the extension case-insensitive and matches needs the whole name, so "a.JPG"
		// is true, ".png" is false because .+ needs a character before the dot, and "a.txt" is
		// false.
		final String FILE_NAME_PATTERN = "(.+(\\.(?i)(bmp|jpg|jpeg|gif|png|tif|tiff|psd|"
				+ "3gp|webm|mpg|mp2|mpeg|mpe|mpv|ogg|mp4|m4p|m4v|avi|wmv|mov|qt|flv|swf|avchd|"
				+ "mp3|wav|wma|aac|ac3|eac3|pcm|"
				+ "doc|docx|xls|xlsx|pdf|ppt|pptx|"
				+ "apk|exe|msi|zip|jar|rar|db|class))$)";
		
		Pattern fileNamePattern = java.util.regex.Pattern.compile(FILE_NAME_PATTERN);
		
		Matcher fileNameMatcher = null;
		
		fileNameMatcher = fileNamePattern.matcher(remoteFileName);
		
		//a name with one of the listed extensions is not supported
		if (fileNameMatcher.matches()) {
			
			return true;
		
		}
		else {
			
			return false;
		
		}
		
	}
	
}
