package com.elnevia.core;

import com.elnevia.W3wLanguageEnum;
import com.elnevia.att.BlockOrderLoader;
import com.elnevia.att.YBucketLengthLoader;
import com.elnevia.att.attdata.IAttData;
import com.elnevia.att.blocksdata.BlocksDataFast;
import com.elnevia.att.blocksdata.BlocksDataFileReaderFast;
import com.elnevia.words.IWordList;
import com.elnevia.words.WordListFileReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Deprecated.
 * 
 * This class provides an interface between this library and your Android
 * application. It handles the loading of the files you have added to the
 * Android assets folder which contain data used by the library.
 * 
 */
@Deprecated
public class W3wAndroidLoader {
	/**
	 * masterFile and yBucketsFile are read again by every call to load or loadEnglish. Unless the
	 * streams can be re-read, make only one such call per loader.
	 */
	private InputStream masterFile;
	private InputStream yBucketsFile;
	private InputStream englishWordListStream;
	
	/**
	 * Cached after the first read, so englishWordListStream is read at most once.
	 */
	private IWordList englishList;
	
	/**
	 * Constructor.
	 * 
	 * @param masterFile - a file reference for the InputStream
	 * @param yBucketsFile - a file reference for the InputStream
	 * @param englishWordListStream - a file reference for the InputStream
	 */
	public W3wAndroidLoader(InputStream masterFile, InputStream yBucketsFile, InputStream englishWordListStream) {
		this.masterFile = masterFile;
		this.yBucketsFile = yBucketsFile;
		this.englishWordListStream = englishWordListStream;
	}

	/**
	 * Get this loader's supported languages.
	 * 
	 * @return array of {@link W3wLanguageEnum} supported by the SDK
	 */
	@SuppressWarnings("deprecation")
	public static W3wLanguageEnum[] getSupportedLanguages(){
		return W3wLanguageEnum.values();
	}
	
	/**
	 * Loads the English word list once and caches it.
	 * 
	 * @return the English IWordList
	 * @throws IOException if there is a problem during loading.
	 */
	private IWordList getEnglishWordList() throws IOException{
		if(englishList==null)
			englishList = WordListFileReader.readFromFileNIO(englishWordListStream, W3wLanguageEnum.ENGLISH, W3wProfileEnum.OPTIMISED_FOR_ANDROID);
		return englishList;
	}
	
	/**
	 * Loads the data for the given language.
	 * 
	 * @param language the language to load.
	 * @param languageWordListStream the InputStream for the word list of the language.
	 * @param languageSubCodeindex the language sub-code index (unused).
	 * @param languageBlockOrderStream the InputStream for the block order of the language.
	 * @return a W3wEngine for the required language
	 * @throws IOException if there is a problem during loading.
	 */
	public W3wEngine load(W3wLanguageEnum language, InputStream languageWordListStream, int languageSubCodeindex, InputStream languageBlockOrderStream) throws IOException {
		IWordList englishList = getEnglishWordList();
		// For ENGLISH, languageWordListStream and languageBlockOrderStream are never read, and the
		// English list serves as both lists.
		IWordList additionalLanguageList;
		if(language!=W3wLanguageEnum.ENGLISH)
			additionalLanguageList = WordListFileReader.readFromFileNIO(languageWordListStream, language, W3wProfileEnum.OPTIMISED_FOR_ANDROID);
		else
			additionalLanguageList = englishList;
		IAttData attData;
		BlocksDataFast masterData = BlocksDataFileReaderFast.readMasterData(masterFile);
		short[] yBucketLengths = YBucketLengthLoader.readFromFile(this.yBucketsFile);
		if(language!=W3wLanguageEnum.ENGLISH)
			attData = masterData.computeCompressedDataForLanguage(BlockOrderLoader.readFromFile(languageBlockOrderStream), yBucketLengths);
		else
			attData = masterData.computeCompressedDataForLanguage(yBucketLengths);
		// English goes first and the requested language second. W3wEngine tries the English list
		// first when turning words into numbers.
		return new W3wEngine(attData, englishList, additionalLanguageList);
	}
	
	/**
	 * Loads the master data for when English is the only language.
	 * 
	 * @return a W3wEngine object to perform operations using English
	 * @throws IOException if there is a problem during loading.
	 */
	public W3wEngine loadEnglish() throws IOException {
		IAttData attData;
		BlocksDataFast masterData = BlocksDataFileReaderFast.readMasterData(masterFile);
		short[] yBucketLengths = YBucketLengthLoader.readFromFile(this.yBucketsFile);
		attData = masterData.computeCompressedDataForLanguage(yBucketLengths);
		IWordList englishList = getEnglishWordList();
		return new W3wEngine(attData, englishList, englishList);
	}
}
