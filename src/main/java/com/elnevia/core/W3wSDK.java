/*
 * Converts between three-word addresses and coordinates across several languages. It uses one
 * global word list for word lookups and a per-language map of compressed att data for the
 * geometry. Both maps are filled at construction, either from a data folder or through the
 * package-private constructor, and no method here writes to them afterwards. Word-to-position
 * conversion resolves each word to its language and number, requires all three words to share a
 * language, then hands the numbers and the chosen att data to W3wAlgorithm. Position-to-word
 * conversion runs the reverse and looks the resulting numbers up in the word list.
 */
package com.elnevia.core;

import com.elnevia.W3wConstants;
import com.elnevia.W3wLanguageEnum;
import com.elnevia.att.BlockOrderLoader;
import com.elnevia.att.YBucketLengthLoader;
import com.elnevia.att.attdata.IAttData;
import com.elnevia.att.blocksdata.BlocksDataFast;
import com.elnevia.att.blocksdata.BlocksDataFileReaderFast;
import com.elnevia.exception.W3wInvalidParameterException;
import com.elnevia.exception.W3wLanguageNotLoadedException;
import com.elnevia.words.GlobalWordList;
import com.elnevia.words.WordEntryData;

import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class W3wSDK implements IW3wSDK {

    /**
     * Keyed by language, so only languages present here can be converted from coordinates. The
     * package-private constructor replaces this initial EnumMap with the map it is given.
     */
    private Map<W3wLanguageEnum,IAttData> attDataMap = new EnumMap<W3wLanguageEnum,IAttData>(W3wLanguageEnum.class);
    private Map<String,W3wLanguageEnum> languageCodeToEnum = new HashMap<String,W3wLanguageEnum>();
    private GlobalWordList globalWordList;
    private W3wAlgorithm w3wAlgorithm;

    /**
     * W3wSDKFactory calls this with maps holding only the languages it was asked to load, but the
     * code-to-enum map is still filled for every enum value.
     */
    W3wSDK(GlobalWordList globalWordList, Map<W3wLanguageEnum,IAttData> attDataMap) {
        this.globalWordList = globalWordList;
        this.attDataMap = attDataMap;
        this.w3wAlgorithm = new W3wAlgorithm();
        populateLanguageCodeMap();
    }

    /**
     * Load all data and creates a new W3wSDK object for querying and conversions
     *
     * @param folder location of w3w-data
     * @throws IOException error parsing data
     */
    public W3wSDK(String folder) throws IOException {
        this.w3wAlgorithm = new W3wAlgorithm();
        // A slash is appended only when the path ends in neither separator, so "data" becomes
        // "data/" while a path already ending in a backslash is kept as it is before "att/" is
        // appended.
        if (!folder.endsWith("\\") && !folder.endsWith("/")) {
            folder += "/";
        }

        // needed to generate the att data
        String attFolder = folder + "att/";
        // The master data and bucket lengths are read once here and shared by every language's att
        // data computation below.
        BlocksDataFast masterData=BlocksDataFileReaderFast.readMasterData(attFolder+"master.w3w");
    	short[] yBucketLengths=YBucketLengthLoader.readFromFile(attFolder+"ybuckets.dat");

        W3wLanguageEnum[] languages = W3wLanguageEnum.values();
        // for each language, parse the attdata
        for (W3wLanguageEnum wle : languages) {
            // Every enum value gets att data, so the att folder must hold a .blocks file for each
            // non-English language code. English is computed from the master data without a block
            // order.
            IAttData attData=(wle!=W3wLanguageEnum.ENGLISH?
            		masterData.computeCompressedDataForLanguage(BlockOrderLoader.readFromFile(attFolder+wle.getLanguageCode()+".blocks"),yBucketLengths)
			:masterData.computeCompressedDataForLanguage(yBucketLengths));
            this.attDataMap.put(wle, attData);
        }

        String wordsFolder = folder + "words/";
        this.globalWordList = new GlobalWordList(false);
        //First, add English
        this.globalWordList.addLanguage(wordsFolder + "en.words", W3wLanguageEnum.ENGLISH);
        //Then add the others:
        for (W3wLanguageEnum wle : W3wLanguageEnum.values()) {
            // English was added just above, so it is skipped here rather than added a second time.
            if (wle == W3wLanguageEnum.ENGLISH) continue;
            this.globalWordList.addLanguage(wordsFolder + wle.getLanguageCode() + ".words", wle);
        }
        populateLanguageCodeMap();
    }
    
    public IAttData getAttData(W3wLanguageEnum wle) {
    	return attDataMap.get(wle);
    }
    
    /**
     * Both constructors call this. If two enum values share a code, the later one overwrites the
     * earlier.
     */
    private void populateLanguageCodeMap() {
        for(W3wLanguageEnum wle : W3wLanguageEnum.values()) {
            languageCodeToEnum.put(wle.getLanguageCode(), wle);
        }
    }

    @Override
    public W3wPosition convertW3WToPosition(String[] w3w) {

        // Each word is looked up across all loaded languages, and the returned entry carries both
        // the word's number and its language. Only the first three array elements are read.
        WordEntryData x = globalWordList.getWordNumber(w3w[0]);
        WordEntryData y = globalWordList.getWordNumber(w3w[1]);
        WordEntryData z = globalWordList.getWordNumber(w3w[2]);
        if((x==null)||(y==null)||(z==null))
        {
            //Silently fail if at least one word is not found
            return null;
        }
        // All three words must come from one language: x and y are compared first, then y and z.
        // Any mismatch returns null, as does any unknown word above.
        W3wLanguageEnum language = null;
        if(x.getLanguage()==y.getLanguage()) {
            language = x.getLanguage();
            if((y.getLanguage()!=z.getLanguage())) {
                //words in different languages
                return null;
            }
        }
        else
        {
            //words in different languages
            return null;
        }

        W3wPosition pos=new W3wPosition(language);
        pos.i=x.getWordNumber();
        pos.j=y.getWordNumber();
        pos.k=z.getWordNumber();
        pos.setWords(globalWordList.getWord(x.getLanguage(),pos.i ), globalWordList.getWord(y.getLanguage(),pos.j ),globalWordList.getWord(z.getLanguage(),pos.k));
        //For sea, use the AttData of the first loaded language
        IAttData attData;
        
        if(pos.isSea())
        {
        	// Takes the first key in the map's iteration order, which for an EnumMap is the loaded
        	// language with the lowest ordinal. This throws if the map is empty.
        	W3wLanguageEnum first=attDataMap.entrySet().iterator().next().getKey();
        	attData=attDataMap.get(first);
        }
        else
        {
        	attData=attDataMap.get(language);
        }
        // Bounds are always computed for word input; convertW3WNumbersToPosition leaves it to the
        // caller.
        w3wAlgorithm.convertW3WToPosition(attData, x.getWordNumber(), y.getWordNumber(), z.getWordNumber(), pos, true);
        return pos;
    }
    @Override
    public W3wPosition convertW3WNumbersToPosition(W3wLanguageEnum language, int[] w3wNumbers, boolean includeBounds) {
        // Unlike convertPositionToW3W, this method checks neither the language nor the numbers.
        // The caller must pass a language whose att data is in the map, and at least three
        // numbers.
        W3wPosition newPos=new W3wPosition(language);
        newPos.i=w3wNumbers[0];
        newPos.j=w3wNumbers[1];
        newPos.k=w3wNumbers[2];
        newPos.setWords(globalWordList.getWord(language, newPos.i), globalWordList.getWord(language, newPos.j), globalWordList.getWord(language, newPos.k));
        IAttData attData=attDataMap.get(language);
        w3wAlgorithm.convertW3WToPosition(attData, w3wNumbers[0], w3wNumbers[1], w3wNumbers[2], newPos, includeBounds);
        return newPos;
    }
    
    @Override
    public W3wPosition convertPositionToW3W(W3wLanguageEnum wle, double lat, double lng) {
    	// The language check runs before the coordinate check, so an unloaded language is reported
    	// even when the coordinates are also out of range. Bounds are inclusive: lat 90 and lng
    	// -180 pass, while lat 90.5 throws.
    	IAttData attData=this.attDataMap.get(wle);
    	if(attData==null) {throw new W3wLanguageNotLoadedException("Language '"+wle.getNameInEnglish()+"' is not loaded.");}
        if ((lat < -90.0) || lat > 90 || lng > 180 || lng < -180)
        {
            throw new W3wInvalidParameterException("Invalid coordinates: " + lat + "," + lng);
        }
        W3wPosition p = new W3wPosition(wle);
        // This call fills p.i, p.j and p.k, which setWords below reads, so it must come first.
        W3wAlgorithm.convertPositionToW3W(attData, lat, lng, p);
        if(p.isSea())
        {
            // Sea results always take their words from the English list, whatever language was
            // requested.
            wle=W3wLanguageEnum.ENGLISH;
        }
        p.setWords(globalWordList.getWord(wle, p.i), globalWordList.getWord(wle, p.j), globalWordList.getWord(wle, p.k));
        return p;
    }
   
    @Override
    public W3wLanguageEnum getLanguage(String inLanguageCode) {
        // Input is lower-cased before the lookup, and an unknown code gives null.
        return languageCodeToEnum.get(inLanguageCode.toLowerCase());
    }
    
    @Override
    public String getVersion() {
        return W3wConstants.SDK_VERSION;
    }
    
    @Override
    public Set<W3wLanguageEnum> getLanguagesLoaded(){
        // Returns the map's live key view rather than a copy.
        return this.attDataMap.keySet();
    }
    
    public GlobalWordList getGlobalWordList() {
    	return this.globalWordList;
    }
    
    private boolean isSea(int i, int j, int k)
    {
        return (i > 25000 || j > 25000 || k > 25000 );
    }
    
}
