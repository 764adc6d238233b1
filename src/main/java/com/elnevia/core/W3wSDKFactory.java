package com.elnevia.core;

import com.elnevia.W3wLanguageEnum;
import com.elnevia.att.BlockOrderLoader;
import com.elnevia.att.YBucketLengthLoader;
import com.elnevia.att.attdata.IAttData;
import com.elnevia.att.blocksdata.BlocksDataFast;
import com.elnevia.att.blocksdata.BlocksDataFileReaderFast;
import com.elnevia.exception.W3wInvalidParameterException;
import com.elnevia.words.GlobalWordList;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Creates W3wSDK Classes using data from the streams supplied in the
 * constructor.
 */
public class W3wSDKFactory {

    /**
     * This controls only the English att data; the English word list is loaded in every case.
     */
    private boolean includeEnglish = false;
    /**
     * An EnumMap, so a second add() for the same language replaces the earlier streams.
     */
    private Map<W3wLanguageEnum, LangData> languageToData = new EnumMap<W3wLanguageEnum, LangData>(W3wLanguageEnum.class);
    private InputStream masterFile;
    private InputStream yBucketsFile;
    private InputStream englishWordList;

    private class LangData {
        InputStream wordList;
        InputStream blockOrder;
    }

    /**
     * @param masterFile master.w3w data
     * @param yBucketsFile ybuckets.dat data
     * @param englishWordList en.words data
     */
    public W3wSDKFactory(InputStream masterFile, InputStream yBucketsFile, InputStream englishWordList) {
        this.masterFile = masterFile;
        this.yBucketsFile = yBucketsFile;
        this.englishWordList = englishWordList;
    }

    /**
     * Adds english language
     *
     * @return this
     */
    public W3wSDKFactory addEnglish(){
        this.includeEnglish = true;
        return this;
    }

    /**
     * Adds a language-pack to the factory. Languages from several
     * different add() calls are loaded when build() is called.
     *
     * @param wle W3wLanguageEnum representing Language pack being added
     * @param wordList Inputstream to language words data
     * @param blockOrder Inputstream to language blocks data
     * @return returns the W3wSDK factory (this)
     */
    public W3wSDKFactory add(W3wLanguageEnum wle, InputStream wordList, InputStream blockOrder){
        // The streams are only stored here; they are first read in build().
        LangData specs = new LangData();
        specs.blockOrder = blockOrder;
        specs.wordList = wordList;
        languageToData.put(wle, specs);
        return this;
    }

    /**
     * Builds a W3wSDK loading all requested languages and data.
     *
     * @return the fully formed W3wSDK class for your factory settings
     * @throws IOException error loading files
     */
    public W3wSDK build() throws IOException{
        // Either addEnglish() or at least one add() is required.
        if(!includeEnglish && languageToData.isEmpty()){
            throw new W3wInvalidParameterException("There must be at least one language added to build W3wSDK. Please call add() or addEnglish() prior to build().");
        }
        Map<W3wLanguageEnum, IAttData> attDataMap = new EnumMap<W3wLanguageEnum, IAttData>(W3wLanguageEnum.class);
        GlobalWordList globalWordList = new GlobalWordList(true);

        // The streams given to the constructor are read here, not when the factory is created.
        BlocksDataFast masterData = BlocksDataFileReaderFast.readMasterData(masterFile);
        short[] yBucketLengths = YBucketLengthLoader.readFromFile(yBucketsFile);
        if(includeEnglish){
            IAttData englishAttData = masterData.computeCompressedDataForLanguage(yBucketLengths);
            attDataMap.put(W3wLanguageEnum.ENGLISH, englishAttData);
        }
        // The English words are always added, even without addEnglish(), because W3wSDK gives
        // English words to sea positions.
        globalWordList.addLanguage(englishWordList, W3wLanguageEnum.ENGLISH);

        for (Map.Entry<W3wLanguageEnum, LangData> e : languageToData.entrySet()) {
            W3wLanguageEnum wle = e.getKey();
            InputStream blockOrderStream = e.getValue().blockOrder;
            InputStream wordList = e.getValue().wordList;
            // Every added language, ENGLISH included if passed to add(), gets its blocks reordered
            // by its own block-order stream.
            IAttData attData = masterData.computeCompressedDataForLanguage(
                    BlockOrderLoader.readFromFile(blockOrderStream),
                    yBucketLengths);
            attDataMap.put(wle, attData);
            globalWordList.addLanguage(wordList, wle);
        }

        return new W3wSDK(globalWordList, attDataMap);
    }

    /**
     * @return returns a list of all W3wLanguageEnum deliverable from this api, not all may be provided.
     */
    public static W3wLanguageEnum[] getAllLanguages(){
        return W3wLanguageEnum.values();
    }

}
