package galdeto.asign.client.database.ormdata;

import android.util.Log;

import galdeto.asign.client.util.SortedList;

import com.drew.lang.annotations.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Form class reference:
// the thing that actually holds the form metadata is the Form Metadata json.
// that needs to be loaded and decoded with questions etc from that and stored in memory as an object.
//
// Then - a user interface needs to pull data out of these objects - which are 'Fields'.
// Then - answers set from the user interface are encoded from the in-memory objects back into a JSON block (stored in .answerData in the model)
// Only the answer data is serialized back, the metadata is only decoded into the fields.
public class FormModel extends ORMModel{

    /**
     * Null until the row is first inserted. FormModelDao then writes the generated row id back
     * through setId.
     */
    private Long Id;

    //the formID from the API
    public String formID;
    //the form name (title)
    public String name;
    //the form description for longer descriptions (aka 'description' from api)
    public String formDescription;
    //a representation of the form metadata (e.g. JSON or other)
    public String metadata;
    //the encoded answer data
    public String answerData;

    /**
     * Used by FormModelDao.readEntity. It fills the columns only: fields stays empty and both
     * version counters stay 0 until reinflateFields is called.
     */
    public FormModel(Long Id, String formID, String name,
            String formDescription, String metadata, String answerData) {
        this.Id = Id;
        this.formID = formID;
        this.name = name;
        this.formDescription = formDescription;
        this.metadata = metadata;
        this.answerData = answerData;
    }

    public FormModel() {
    }

    //Section for managing internal, in-memory class to manage and represent Form Model
    //Constitutes a list of separate claimed fields which go together to make up a form
    private ArrayList<Field> fields = new ArrayList<>();
    //version counters used to skip re-encoding the answer data if no answer changed since the last encode
    private int lastAnswerEncodeVer = 0;
    /**
     * Both counters start at 0, and an encode version of 0 counts as never encoded. So
     * encodeAnswerData re-encodes on every call until a setter has bumped lastAnswerUpdateVer.
     * Only setTextAnswer and setListAnswer bump it; reinflateFields and direct edits on the
     * objects from fields() do not.
     */
    private int lastAnswerUpdateVer = 0;

    /**
     * Returns the live list, not a copy. reinflateFields replaces the list, so a reference held
     * from before still points at the old fields afterwards.
     */
    public List<Field> fields(){return fields;}

    //JSON to originally generate from form metadata from the server
    public void setupFromNewJSON(String formJSONEntry){
        try {
            // Parse errors and missing keys are printed and swallowed. Any of formID, name or
            // description assigned before the failing key keeps its new value.
            setupFromNewJSON(new JSONObject(formJSONEntry));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setupFromNewJSON(JSONObject formJSONEntry) throws JSONException {
        // getString throws when a key is absent, so id, name and description are all required. A
        // missing one aborts before metadata is touched.
        formID = formJSONEntry.getString("id");
        name = formJSONEntry.getString("name");
        formDescription = formJSONEntry.getString("description");
        //"meta" may be given either as a string or as a JSON array,
        //so handle both, converting the array into the stored string with .toString()
        try{
            // The catch below also receives any JSONException thrown by reinflateFields. So
            // malformed metadata or answer data sends control into the array branch and a second
            // inflate attempt. metadata is assigned before reinflateFields runs, so it keeps the
            // new value even if inflating fails.
            metadata = formJSONEntry.getString("meta");
            //push struct forwards with latest data
            reinflateFields();
        }catch(JSONException e){
            try {
                // Stored indented by two spaces; reinflateFields parses it back into the same
                // array.
                metadata = formJSONEntry.getJSONArray("meta").toString(2);
                //push struct forwards with latest data
                reinflateFields();
            } catch (JSONException e2) {
                // Both errors are printed: e from the string attempt or its inflate, e2 from the
                // array attempt.
                e.printStackTrace();
                e2.printStackTrace();
            }

        }

    }

    //-------------------------------------------------------------------------------------------
    //rebuilds the fields from the metadata (kind of field, title, required, multiple, selections)
    //and then applies the stored answer data to them
    public void reinflateFields() throws JSONException {
        Log.d(TAG, "Decoding form "+formID+" metadata model");
        //Decode the metadata and refresh the array of Field objects according to what's in there

        fields = new ArrayList<>();

        // With no metadata the field list stays empty, and every answer key below is logged as
        // unmatched.
        if(metadata != null){

            // metadata must be the text of a JSON array of objects. A parse error, or an element
            // without cssClass, propagates out and leaves fields holding only the elements built
            // before it.
            JSONArray questions = new JSONArray(metadata);


            for(int i = 0; i<questions.length(); i++){
                JSONObject curField = questions.getJSONObject(i);

                // Defaults for an unrecognised cssClass: the field becomes InputText with an empty
                // title and reference. isTextStyle stays false, so its "values" options are still
                // parsed, while Field.isTextStyle() reports the field as text.
                Field.Style style = Field.Style.InputText;
                boolean isTextStyle = false;
                String title = "";

                String cssClass = curField.getString("cssClass");
                switch(cssClass){
                    //text style field
                    case "input_text":
                        style = Field.Style.InputText;
                        // Text fields carry the question in "values" as a string. Choice fields
                        // put it in "title" and use "values" for the option objects.
                        title =  curField.optString("values", ""); //content/title; i.e. question
                        isTextStyle = true;
                        break;
                    //also text style
                    case "textarea":
                        style = Field.Style.TextArea;
                        title = curField.optString("values", ""); //content/title; i.e. question
                        isTextStyle = true;
                        break;
                    case "checkbox":
                        title = curField.optString("title", ""); //contenttitle; i.e. question
                        style = Field.Style.Checkbox;
                        break;
                    case "radio":
                        title = curField.optString("title", ""); //contenttitle; i.e. question
                        style = Field.Style.Radio;
                        break;
                    case "select":
                        title = curField.optString("title", ""); //contenttitle; i.e. question
                        style = Field.Style.SelectList;
                        break;
                    default:
                        Log.e(TAG, "Got a cssClass for form that's not recognised! "+cssClass);
                        break;
                }

                //now do processing on the result and add a field to the list
                final Field newField = new Field(title, style);

                //figure out things that apply to most fields but are called different stuff
                newField.required = curField.optString("required", "false").equals("true");
                // optString turns a JSON boolean into its text, so both "true" and true set
                // required and multiple. Anything else, including a missing key, gives false.
                newField.multiple = curField.optString("multiple", "false").equals("true");

                //anything thats not text style
                if (!isTextStyle) {

                    //the values object holds the options of the field
                    final JSONObject values = curField.optJSONObject("values");

                    //if values is not null/blank
                    if (values != null) {

                        //retrieve the keys, which come back as an iterator, and sort them into a list
                        for (String key : sortValuesArray(values.keys())) {

                            //this is the string to put into the selection
                            String selectionTitle = "No Title";
                            //this is the CSS reference string (basically the title/value in lowercase,
                            // where spaces are converted to underscore and other non alphanumerics are removed)
                            String selectionReference = "null";
                            //whether this is the 'baseline' option, used as the initial selection value
                            boolean attrIsBaseline = false;
                            //get the whole sub object with value and baseline properties
                            final JSONObject item = values.optJSONObject(key);

                            // A missing or non-object item keeps the "No Title" and "null"
                            // defaults but is still added, so keys and selections stay the same
                            // length.
                            if (item != null) {

                                //val 1 : baseline flag
                                String itemBaseline = item.optString("baseline");
                                // Baseline options start checked. They stay that way only when
                                // there is no answerData, because applying answers resets every
                                // selection first.
                                attrIsBaseline = itemBaseline != null && itemBaseline.equals("true");

                                //the value serves as the title of the selection
                                String itemValue = item.optString("value");
                                if (itemValue!=null) {
                                    // Example: the option value "Yes, please!" becomes the
                                    // reference "yes_please", the suffix used in checkbox answer
                                    // keys.
                                    selectionReference = convertToFormsReference(itemValue);
                                    selectionTitle = itemValue;
                                }

                            }

                            //store the key with the other keys and then make the selection object itself
                            final Field.Selection s = new Field.Selection(selectionTitle, selectionReference, attrIsBaseline);
                            // Keys and selections are appended together. Every index loop in this
                            // class assumes both lists have the same length and order.
                            newField.orderedSelectionKeys.add(key);
                            newField.selections.add(s);

                        }
                    }
                }

                //finished ! add new field to the list
                fields.add(newField);
            }
        }

        //------------------------------------DO THE SAME FOR THE ANSWER STUFF--------------------------------------

        if (answerData!=null) {

            // answerData must hold {"data":{"AssessmentAnswer":{...}}}, the shape encodeAnswerData
            // writes. Otherwise JSONException propagates after the fields were rebuilt, with no
            // answers applied.
            JSONObject answerModel = new JSONObject(answerData);

            //data is nested inside two levels of JSON Object
            //and then the AssessmentAnswer data contains the key/value pairs corresponding to questions
            JSONObject answerAttr = answerModel.getJSONObject("data").getJSONObject("AssessmentAnswer");

            Log.d(TAG, "ANSWER DICT: "+answerAttr);

            //set all selections in all fields in this form to not checked so that we can then go
            //through and pick out the selections from the answer data set that are actually checked
            for (int i = 0; i < fields.size(); i ++) {
                // Baselines are cleared too, so with answer data present an option is checked only
                // if an answer names it.
                for (int j = 0; j < fields.get(i).orderedSelectionKeys.size(); j++) {
                    fields.get(i).selections.get(j).value = false;
                }
            }

            //now go through keys in answer dict
            Iterator<String> qKeys = answerAttr.keys();

            while(qKeys.hasNext()) {

                //this is the question key. find the corresponding field
                final String questionRef = qKeys.next();

                // The first field whose reference equals the key wins. Titles that reduce to the
                // same reference, e.g. "Yes!" and "yes", leave the later field with no answers.
                int qRefIndex = -1;
                for (int i =0; i<fields.size(); i++){
                    if(fields.get(i).reference.equals(questionRef)){
                        qRefIndex = i;
                        break;
                    }
                }

                //answer was ignored by default
                boolean answerProccessed = false;

                //if we got the question index then we found the right field, so depending on what kind of field it is
                //deposit the right kind of data.
                if(qRefIndex>-1){
                    // An exact reference match counts as processed even for Checkbox, which has no
                    // case below. Such a key stores nothing and skips the prefix search.
                    answerProccessed = true;
                    final Field curField = fields.get(qRefIndex);
                    switch(curField.style){
                        case InputText:
                        case TextArea:
                            // Non-string values are stored as their text form.
                            String tmpResult = answerAttr.optString(questionRef);
                            if (tmpResult!=null){ curField.textResult = tmpResult; }
                            break;

                        case Radio:
                            //set the result to checked if the title matches
                            for (int i = 0; i < curField.orderedSelectionKeys.size(); i++) {
                                String opTitle = curField.selections.get(i).title;
                                // Radio answers are matched by option title, not reference. Every
                                // option is rewritten, so an answer naming no option leaves all
                                // unchecked.
                                String answer = answerAttr.optString(questionRef);
                                if (opTitle != null && answer != null){
                                    curField.selections.get(i).value = opTitle.equals(answer);
                                }
                            }
                            break;

                        case SelectList:
                            //select lists have an array of chosen option titles keyed to the question reference
                            JSONArray answers = answerAttr.getJSONArray(questionRef);
                            // Select list answers must be an array. getJSONArray throws otherwise,
                            // and the remaining answer keys are never applied. Each entry checks
                            // every option with an equal title.
                            for (int i = 0; i < answers.length(); i++ ) {
                                //get the item in the array and match it with the right option
                                String opVal = answers.getString(i);
                                for (int j = 0; j < curField.orderedSelectionKeys.size(); j++) {
                                    if (opVal.equals(curField.selections.get(j).title)) {
                                        //and then if this one in the for loop matches that one, set the checkbox
                                        curField.selections.get(j).value = true;
                                    }
                                }
                            }
                            break;
                    }
                }

                //if that didn't work, try brute force : set any checkboxes that match
                if(!answerProccessed){
                    // Checkbox answers are keyed "<field reference>-<option reference>", e.g.
                    // "pets_owned-cat" for field "Pets owned?" and option "Cat". The key's
                    // presence alone checks the option; its value is not read. Every field is
                    // scanned, so overlapping prefixes can each match.
                    for(int i = 0; i < fields.size(); i++){
                        Field curField = fields.get(i);
                        if(questionRef.startsWith(curField.reference)){
                            //question key starts with this field's reference, now find whether it's got a 'subitem' that matches the question key, which is what is used for value answers for checkbox type elements
                            for(int j = 0; j < curField.selections.size(); j++){
                                String opRef = curField.selections.get(j).reference;
                                String compareKey = curField.reference+"-"+opRef;
                                if(compareKey.equals(questionRef)){
                                    curField.selections.get(j).value = true;
                                    answerProccessed = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                //Report errors and stuff
                if(!answerProccessed){
                    // Unmatched keys are dropped. encodeAnswerData rebuilds the output from fields
                    // only, so they vanish at the next encode.
                    Log.e(TAG, "Error - couldn't find answer reference "+questionRef+" in question fields");
                }

            }

        }

    }

    //sort the answer values keys using a sorted list container
    private List<String> sortValuesArray(Iterator<String> unsortedArr){
        // Option order, and so the option indices setListAnswer takes, is whatever
        // SortedList.insertSorted produces from the keys, not their order in the metadata.
        SortedList<String> list = new SortedList<>();

        while(unsortedArr.hasNext()){
            list.insertSorted(unsortedArr.next());
        }

        return list;

    }

    /**
     * Used for both field and option references, so encode and decode agree only while both go
     * through this. Only the space character becomes "_"; tabs and punctuation are removed.
     * Example: "What's up?" gives "whats_up". Null input throws.
     */
    static String convertToFormsReference(String inputStr){
        String r = inputStr;
        //replace all spaces with underscores
        r = r.replace(' ', '_');
        //strip all non-alphanumeric/underscore chars away
        r = r.replaceAll("[^A-Za-z0-9_]", "");
        //convert to lowercase
        r = r.toLowerCase();

        return r;
    }

    //internal with question info and selection choices
    public static class Field{

        //these are the base question options that are, mostly, possible
        public enum Style{
            InputText,
            TextArea,
            Checkbox,
            Radio,
            SelectList,
        }

        /**
         * value starts as the baseline flag and afterwards means checked.
         */
        public static class Selection{
            Selection(String t, String r, boolean attrIsBaseline){
                title = t;
                reference = r;
                value = attrIsBaseline;
            }

            public String title;
            public String reference;
            public boolean value;
        }

        /**
         * titl must not be null, as the reference is derived from it; reinflateFields always
         * passes a non-null title.
         */
        Field(String titl, Style s){
            title = titl;
            reference = convertToFormsReference(titl);
            style = s;
        }

        /**
         *
         * @param selectionKey: the key that is the index for where the selections are defined in the metadata
         * @return the selection object that is associated with that key, or null if can't find it
         */
        @Nullable
        public Selection getSelectionForKey(String selectionKey){
            // Keys and selections are parallel lists, so the key's index is the selection's index.
            int index = this.orderedSelectionKeys.indexOf(selectionKey);
            if(index>=0){
                return this.selections.get(index);
            }
            return null;
        }

        //return true if this field is to a style where 'textResult' contains the result
        public boolean isTextStyle(){
            return this.style == Style.InputText || this.style == Style.TextArea;
        }

        public boolean required = false;
        //if 'multiple' is enabled in select lists
        public boolean multiple = false;
        public Style style;
        //the question text of the field
        public String title;
        //a reference derived from the title
        public String reference;
        //the text answer for text style fields
        public String textResult = "";
        //the actual selections - it's a list of values
        public ArrayList<Selection> selections = new ArrayList<>();
        //the keys of the selections, in the same order as the selections
        public ArrayList<String> orderedSelectionKeys = new ArrayList<>();
    }
    //end of the program form storage version
    //-------------------------------------------------------------------------------

    //Section for converting the model between internal object thing and ORM

    //encode the answer data before saving
    @Override
    public boolean save() {
        // Encodes before the base save so the stored answerData follows the fields. An entity read
        // from the database without a reinflateFields call has no fields and counters at 0. Saving
        // it replaces answerData with an empty AssessmentAnswer object.
        encodeAnswerData();
        return super.save();
    }

    //set the text answer of a field
    public void setTextAnswer(String s, int qIndex){
        // An out-of-range index is only logged; the version is still bumped.
        if(qIndex>=0&&qIndex<fields.size()){
            fields.get(qIndex).textResult = s;
            // The text is stored even on a choice field, where encodeAnswerData ignores it.
            if(!fields.get(qIndex).isTextStyle()){
                Log.w(TAG, "Warning - set text answer for non-text style field. Did you want to do that??");
            }
        }
        else{
            Log.e(TAG, "Couldn't set text answer "+s+" for field index "+qIndex+", index out of bounds");
        }

        //a new answer was set, so the answer data needs encoding again
        lastAnswerUpdateVer ++;
    }
    //set a list element to selected or unselected
    public void setListAnswer(boolean selected, int qIndex, int optionIndex){
        if(qIndex>=0&&qIndex<fields.size()){
            if(optionIndex>=0&&optionIndex<fields.get(qIndex).orderedSelectionKeys.size()){
                //radio and single select lists allow only one selected option
                switch (fields.get(qIndex).style) {
                    // A single-choice SelectList (multiple false) falls through into the Radio
                    // handling, so choosing one option clears the others. A multi-select toggles
                    // only the given option.
                    case SelectList:
                        if (fields.get(qIndex).multiple) {
                            fields.get(qIndex).selections.get(optionIndex).value = selected;
                            break;
                        }
                    case Radio:
                        //look up the option key so the other options can be deselected
                        String selectedOperationKey = fields.get(qIndex).orderedSelectionKeys.get(optionIndex);
                        //set the one that we actually selected
                        fields.get(qIndex).selections.get(optionIndex).value = selected;
                        //as long as this one is actually selected, deselect all the rest
                        if (selected) {
                            // Only selecting clears the others; unchecking leaves the rest
                            // unchanged, so a field can end with nothing checked.
                            for (int i = 0; i<fields.get(qIndex).orderedSelectionKeys.size(); i ++) {
                                String curOperation = fields.get(qIndex).orderedSelectionKeys.get(i);
                                //leave the selected item be
                                if (curOperation != selectedOperationKey) {
                                    fields.get(qIndex).selections.get(i).value = false;
                                }
                            }
                        }
                        break;

                    default:
                        // Checkbox options are independent of each other.
                        fields.get(qIndex).selections.get(optionIndex).value = selected;
                        break;
                }
            }
            else{
                Log.e(TAG, "Couldn't set list answer for field "+fields.get(qIndex).title+", radio index "+optionIndex+", radio index out of bounds");
            }
        }
        else{
            Log.e(TAG, "Couldn't set list answer for field index "+qIndex+", index out of bounds");
        }

        // Bumped even when the indices were out of range, forcing a re-encode that changes
        // nothing.
        lastAnswerUpdateVer ++;


    }

    /**
     * Same rule as save: on a loaded entity, call reinflateFields first, or this returns an empty
     * answer set.
     */
    public String getEncodedAnswerData(){
        encodeAnswerData(); //wont encode again needlessly, if not changed since last update
        return answerData;
    }


    //go through the answer json data structure and encode the current state of the module back into it
    //called automatically by save()
    private void encodeAnswerData(){

        //skip if nothing changed since the last encode
        if(lastAnswerEncodeVer!=0 && lastAnswerEncodeVer == lastAnswerUpdateVer){
            // Skips only when a previous encode ran after at least one setter and no setter has
            // run since.
            Log.i(TAG, "Skipping encodeAnswerData since no new answers registered since last encode on form "+formID);
            return;
        }
        else{
            try {
                // The version is recorded before encoding. If a put throws, later calls skip until
                // the next setter.
                lastAnswerEncodeVer = lastAnswerUpdateVer;

                // Built from fields alone, so keys in the old answerData that matched no field are
                // not carried over.
                JSONObject out = new JSONObject();

                //loop through internal fields and put their value into a dict for the question key
                for (int i = 0; i<fields.size(); i++) {

                    //write the actual values
                    if(fields.get(i).isTextStyle()){
                        //write directly into the data object at the key for this question reference
                        out.put(fields.get(i).reference, fields.get(i).textResult);
                    }
                    //other types
                    else{
                        switch(fields.get(i).style){
                            case Radio:
                                //put the string for the one option that's marked as checked here
                                String valOut = "";
                                for (int j = 0; j < fields.get(i).selections.size(); j++) {
                                    if(fields.get(i).selections.get(j).value == true){
                                        valOut = fields.get(i).selections.get(j).title;
                                        break;
                                    }
                                }
                                if (valOut.length()>0) {
                                    //okay put it into the output json object here
                                    out.put(fields.get(i).reference, valOut);
                                }
                                break;

                            case SelectList:
                                //make new array with all choices that are marked true
                                //and put it into out with key at question reference
                                JSONArray arrOut = new JSONArray();
                                for (int j = 0; j<fields.get(i).selections.size(); j++){
                                    //only do the work for things that are selected
                                    if(fields.get(i).selections.get(j).value==true){
                                        arrOut.put(fields.get(i).selections.get(j).title);
                                    }
                                }
                                // An absent key decodes to nothing selected, the same as an empty
                                // array would.
                                if (arrOut.length()>0) {
                                    //only add the array if it has entries
                                    out.put(fields.get(i).reference, arrOut);
                                }
                                break;

                            case Checkbox:
                                for (int j = 0; j < fields.get(i).selections.size(); j++){
                                    //write if selected, keyed by field reference and selection reference
                                    if(fields.get(i).selections.get(j).value){
                                        // The key format must match the prefix search in
                                        // reinflateFields. The title written as the value is not
                                        // read back.
                                        out.put(fields.get(i).reference+"-"+fields.get(i).selections.get(j).reference, fields.get(i).selections.get(j).title);
                                    }
                                }


                                break;
                        }
                    }
                }

                //adjust the root json object correctly before shrinking it into string
                JSONObject whatIsThisBlahBlahIDontEvenKnowWhatThisMeans = new JSONObject();

                //this level is under the key "AssessmentAnswer"
                whatIsThisBlahBlahIDontEvenKnowWhatThisMeans.put("AssessmentAnswer", out);
                //Encapsulate the WhatIsThis level with a label of "data" at yet another level.

                JSONObject whatDoThoseBoffinsEvenSerializeData = new JSONObject();
                // Produces {"data":{"AssessmentAnswer":{...}}}, the exact nesting reinflateFields
                // reads.
                whatDoThoseBoffinsEvenSerializeData.put("data", whatIsThisBlahBlahIDontEvenKnowWhatThisMeans);

                answerData = whatDoThoseBoffinsEvenSerializeData.toString();
            } catch (JSONException e) {
                // answerData keeps its previous value on failure.
                Log.e(TAG, "encodeAnswerData: JSONSerialization of answer data threw an error:");
                e.printStackTrace();
            }
        }
    }

    public Long getId() {
        return this.Id;
    }

    public void setId(Long Id) {
        this.Id = Id;
    }

    public String getFormID() {
        return this.formID;
    }

    public void setFormID(String formID) {
        this.formID = formID;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormDescription() {
        return this.formDescription;
    }

    public void setFormDescription(String formDescription) {
        this.formDescription = formDescription;
    }

    public String getMetadata() {
        return this.metadata;
    }

    public void setMetadata(String metadata) {
        // Does not rebuild fields; call reinflateFields afterwards.
        this.metadata = metadata;
    }

    public String getAnswerData() {
        return this.answerData;
    }

    public void setAnswerData(String answerData) {
        // Does not touch fields. A following save or getEncodedAnswerData re-encodes from fields
        // and overwrites this value, unless the skip condition holds.
        this.answerData = answerData;
    }


}
