package com.elnevia.words;

import com.elnevia.W3wConstants;
import com.elnevia.W3wLanguageEnum;
import com.elnevia.core.W3wProfileEnum;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * <p>
 *     WordListFileReader reads files containing the words information and builds WordLists
 * 	   from them.
 * </p>
 *  
 */
@Deprecated
public class WordListFileReader {
	
	/**
	 * Reads a file and returns a WordList based on the information it contains. Can be used for building
	 * arrays as well by using the profile parameter.
	 * 
	 * @param fileName The name of the word list
	 * @param language Language of the words list
	 * @param profile The profiling to be used
	 * @return A suitable IWordList for querying
	 * @throws IOException Thrown if it cannot find the resource
	 */
	@Deprecated
	public static IWordList readFromFile(String fileName, W3wLanguageEnum language, W3wProfileEnum profile) throws IOException {
		try (FileInputStream in = new FileInputStream(fileName)) {
			return readFromFile(in, language, profile);
		}
    }
	
	/**
	 * Reads a file input stream and returns a WordList based on the information it contains. Can be used for building
	 * arrays as well by using the profile parameter.
	 * 
	 * @param stream A file input stream containing words information
	 * @param language The language of the words
	 * @param profile The profiling to be used
	 * @return A suitable IWordList for querying
	 */
	@Deprecated
	public static IWordList readFromFile(InputStream stream, W3wLanguageEnum language, W3wProfileEnum profile) throws IOException {
			
		/*
		 * Create WordList and cast to interface
		 */
		IWordListSetter setterList;
		IWordList returnList;
				
		// Both references point at the same object: setterList fills it and returnList hands it
		// back. Only OPTIMISED_FOR_ANDROID gets an ArrayWordList; every other profile, null
		// included, gets a WordList.
		if (profile == W3wProfileEnum.OPTIMISED_FOR_ANDROID) {				
			
			ArrayWordList a = new ArrayWordList(language);
			
			returnList = a;
			setterList = a;					
		}
		else {
			WordList w = new WordList(language);
			setterList = w;
			returnList = w;
		}
		        
		/*
		 * Read the stream as UTF text
		 */
		InputStreamReader inputReader = new InputStreamReader(stream, W3wConstants.UTF_ENCODING);
	       
		/*
		 * Buffer it for efficiency
		 */
		BufferedReader br = new BufferedReader(inputReader);
		
		String line;
		// Every line read advances the index by one, blank lines included, so a word's index is
		// its zero-based line number.
		int index = 0;
			
		// A blank line still gives one item, since "".split(",") is [""], so an empty parent word
		// is added. split drops trailing empty items, so "a,," yields only "a".
		while ((line=br.readLine()) != null) {
			
			/* 
			 * Split the line into its comma separated words
			 */
			String[] items = line.split(",");
			
			/*
			 * Add the parent word
			 */
			String parentWord = items[0];
			// The parent word and its sub words share one index; the flag is what tells them
			// apart.
			setterList.addWord(index, parentWord, true);
			
			/*
			 * Add each item as a sub word
			 */
			for (int i = 1; i < items.length; i++) {
				
				setterList.addWord(index, items[i], false);
			}
			
			index++;
		}				
		
		return returnList;
	}
	
	/**
	 * Reads a file and returns a WordList based on the information it contains. Can be used for building
	 * arrays as well by using the profile parameter.
	 * 
	 * This reads the whole file into memory at once.
	 * 
	 * @param fileName The name of the word list
	 * @param language Language of the words list
	 * @param profile The profiling to be used
	 * @return A suitable IWordList for querying
	 * @throws IOException Thrown if it cannot find the resource
	 */
	public static IWordList readFromFileNIO(String fileName, W3wLanguageEnum language, W3wProfileEnum profile) throws IOException {
		try (FileInputStream in = new FileInputStream(fileName)) {
			return readFromFileNIO(in, language, profile);
		}
    }
	
	/**
	 * Reads a file input stream and returns a WordList based on the information it contains. Can be used for building
	 * arrays as well by using the profile parameter.
	 * 
	 * This reads the whole stream into memory at once. Only the parent word of each line is added.
	 * 
	 * @param stream A file input stream containing words information
	 * @param language The language of the words
	 * @param profile The profiling to be used
	 * @return A suitable IWordList for querying
	 * @throws IOException Thrown if it cannot find the resource
	 */
	public static IWordList readFromFileNIO(InputStream stream, W3wLanguageEnum language, W3wProfileEnum profile) throws IOException {
		
		/*
		 * Create WordList and cast to interface
		 */
		IWordListSetter setterList;
		IWordList returnList;
				
		// This branch matches readFromFile, so both readers build the same list type for a given
		// profile.
		if (profile == W3wProfileEnum.OPTIMISED_FOR_ANDROID) {									
			
			ArrayWordList a = new ArrayWordList (language);
			
			setterList = a;
			returnList = a;
		}
		else {
			WordList w = new WordList (language);
			setterList = w;
			returnList = w;
		}
		
		/*
		 * Read in the whole file in raw bytes
		 */
		int bytesAvailable = stream.available();
		// The buffer is sized from stream.available() taken before the read, and the scan below
		// walks exactly that many bytes.
		ReadableByteChannel channel = Channels.newChannel(stream);				
		ByteBuffer byteBuffer = ByteBuffer.allocate(bytesAvailable);
		
		channel.read(byteBuffer);
		
		((Buffer) byteBuffer).flip();
        byte[] bytes = byteBuffer.array();
		
        /*
         * Decode the raw bytes in place
         */
        IOUtil.decodeBytes(bytes, bytes.length);
                    
        /*
         * Split it manually
         */
        int row = 0;
        
        // start and length count bytes, not characters, so a multi-byte UTF-8 word is sliced whole
        // as long as the delimiters are ASCII.
        int start = 0;        
        int length;
        
        boolean firstWord=true;
        
        // Each '\r' and each '\n' ends a row on its own. Only the text before the first comma of a
        // row is kept.
        for (int i = 0; i < bytesAvailable; i++) {
        	
        	/* 
        	 * New line
        	 */
        	if (bytes[i] == '\r' || bytes[i] == '\n') {
        		
        		// A word is added here only when the row had no comma. For "apple,pie\n" the word
        		// "apple" was already added at the comma, so nothing is added at the newline.
        		if (firstWord) {
        			
        	        length = i - start;
        			setterList.addWord(row, new String(bytes, start, length, "UTF-8"), true);
        			
        		}
        		
        		// The next row begins on the byte after the line terminator.
        		start = i+1;
        		
        		row++;
        		firstWord = true;
        	}
        	
        	/* 
        	 * Parent word ends at the first comma
        	 */
        	else if (bytes[i] == ',' && firstWord) {
        		
    			length = i - start;
    			setterList.addWord(row, new String(bytes, start, length, "UTF-8"), true);
    			
    			// The rest of the row is skipped up to the next line end.
    			firstWord = false;
        	}
        }	
        
        // A last row with no line terminator and no comma still has its word added.
        if (firstWord && start < bytesAvailable) {
        	setterList.addWord(row, new String(bytes, start, bytesAvailable - start, "UTF-8"), true);
        }
        
		return returnList;
	}
}
