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

/**
 * Used to load/create the W3wEngine object required for conversion methods.
 *
 * @deprecated use {@link W3wSDKFactory} instead
 */
@Deprecated
public class W3wLoader {

    private String w3wDataFolder;
    private BlocksDataFast masterData;
    private short[] YBucketLengths;
    private IWordList englishList;

    /**
     * Inside w3wDataFolder should be att and words subfolders.
     *
     * @param w3wDataFolder location of the w3w data
     * @throws java.io.IOException error parsing w3wData
     */
    public W3wLoader(String w3wDataFolder) throws IOException {
        this.w3wDataFolder = w3wDataFolder;
        // Appending a separator lets the "att/" and "words/" suffixes below form paths; a trailing
        // backslash or slash counts as already terminated.
        if (!this.w3wDataFolder.endsWith("\\") && !this.w3wDataFolder.endsWith("/")) {
            this.w3wDataFolder += "/";
        }
        // initialise the loader by loading in the master file, english words and 
        // y-bucket lengths.
        String attFolder = this.w3wDataFolder + "att/";
        // The master data and y-bucket lengths are read once here and shared by every load() call.
        masterData = BlocksDataFileReaderFast.readMasterData(attFolder + "master.w3w");
        YBucketLengths = YBucketLengthLoader.readFromFile(attFolder + "ybuckets.dat");

        String wordsFolder = this.w3wDataFolder + "words/";
        // This English list is reused for ENGLISH in load() and is also handed to every engine as
        // its English list.
        englishList = WordListFileReader.readFromFile(wordsFolder + "en.words",
                W3wLanguageEnum.ENGLISH, W3wProfileEnum.OPTIMISED_FOR_ANDROID);
    }

    /**
     * Create a W3wEngine to enable conversion to and from the specified language.
     * If this is English then the English word list loaded by the constructor is used.
     * Ensure constructor called before calling this method.
     *
     * @param wle language to convert to/from
     * @return createdW3wEngine
     * @throws java.io.IOException error parsing w3wData
     */
    public W3wEngine load(W3wLanguageEnum wle) throws IOException {
        IWordList wordList = null;
        IAttData attData = null;

        //  data folder contains folders : att and words
        if (!w3wDataFolder.endsWith("\\") && !w3wDataFolder.endsWith("/")) {
            w3wDataFolder += "/";
        }
        String wordsFolder = w3wDataFolder + "words/";
        String attFolder = w3wDataFolder + "att/";

        // create word-list
        // if not English then we have to load the words & blocks, otherwise 
        //  we can just use the one we parsed earlier in the constructor
        wordList = englishList;
        // Other languages reread "<code>.words" on every load() call; nothing is cached between
        // calls.
        if (wle != W3wLanguageEnum.ENGLISH) {
            wordList = WordListFileReader.readFromFile(wordsFolder + wle.getLanguageCode() + ".words",
                    wle, W3wProfileEnum.OPTIMISED_FOR_ANDROID);
        }

        // English uses the master block order as is; any other language reorders blocks using its
        // "<code>.blocks" file.
        if (wle != W3wLanguageEnum.ENGLISH) {
            short[] blockOrder = BlockOrderLoader.readFromFile(attFolder + wle.getLanguageCode() + ".blocks");
            attData = masterData.computeCompressedDataForLanguage(blockOrder, YBucketLengths);
        } else {
            attData = masterData.computeCompressedDataForLanguage(YBucketLengths);
        }

        // finally return W3wEngine 
        return new W3wEngine(attData, this.englishList, wordList);
    }

}
