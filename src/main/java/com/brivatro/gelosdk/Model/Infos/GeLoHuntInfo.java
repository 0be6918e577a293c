package com.brivatro.gelosdk.Model.Infos;

import android.graphics.Color;

import com.brivatro.gelosdk.Model.GeLoMedia;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The class used to store the information for Hunt beacons
 */
public class GeLoHuntInfo extends GeLoBeaconInfo implements Serializable{

    /**
     * Attributes
     */
    String question;
    String answer;
    int buttonColor;
    int buttonDisabledColor;
    int buttonTextColor;
    int buttonDisabledTextColor;
    ArrayList<String> answers;
    ArrayList<GeLoMedia> media;

    /**
     * Getters
     */
    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public int getButtonColor() {
        return buttonColor;
    }

    public int getButtonTextColor() {
        return buttonTextColor;
    }

    public ArrayList<String> getAnswers() {
        return answers;
    }

    public ArrayList<GeLoMedia> getMedia() {
        return media;
    }

    /**
     * Constructor for Hunt Info object
     * @param beacon - JSON Object representing the beacon information from the geLoCenter panel
     */
    public GeLoHuntInfo(JsonObject beacon) {

        super(beacon); //initialize base object

        //parse the "description" of the beacon to parse the hunt content
        String content = beacon.get("description").getAsString();
        // The description is required; a missing or null value throws before any colors or media
        // are parsed.
        parseHuntContent(content);

        //set other attributes for object
        buttonColor = safeColorParse(beacon, "button_color");
        buttonDisabledColor = safeColorParse(beacon, "button_disabled_color");
        buttonTextColor = safeColorParse(beacon, "button_text_color");
        buttonDisabledTextColor = safeColorParse(beacon, "button_disabled_text_color");

        //Parse the media information of the beacon
        media = new ArrayList<GeLoMedia>();
        // The media array is required; an absent key makes get return null and the chain throws.
        Iterator<JsonElement> mediaItr = beacon.get("media").getAsJsonArray().iterator();
        while (mediaItr.hasNext()) {

            // Each element is mapped by Gson straight onto GeLoMedia fields, so unknown keys are
            // ignored and missing ones keep default values.
            GeLoMedia geloMedia = new Gson().fromJson(mediaItr.next(), GeLoMedia.class);
            media.add(geloMedia);
        }

    }

    /**
     * Method used to parse the hunt content from the description of the beacon
     * @param content - question, answer and answer choices separated by CRLF line breaks
     */
    private void parseHuntContent(String content) {

        // The content must hold at least two CRLF-separated lines, otherwise reading index 1
        // throws ArrayIndexOutOfBoundsException. Lines separated only by LF are not split.
        String[] tokenizedContent = content.split("\r\n");
        ArrayList<String> tempAnswers = new ArrayList<String>();

        //set the first two elements
        question = tokenizedContent[0];
        answer = tokenizedContent[1];

        //Parse the answers into array
        //And set array to objects answers array
        for (int i = 2; i < tokenizedContent.length; i ++) {
            tempAnswers.add(tokenizedContent[i]);
        }
        answers = tempAnswers;
    }

    /*
        Method to safely parse string objects that might be null
     */
    @Override
    public String safeStringParse(JsonObject object, String field) {

        String result = null;

        if (object.has(field)) {
            if (!object.get(field).isJsonNull()) {
                result = object.get(field).getAsString();
            } else {
                result = "";
            }
        } else {
            result = "";
        }

        return result;
    }

    /*
        Method to parse the color and check for null
        @param object - JsonObject
        @param field - String
     */
    public int safeColorParse(JsonObject object, String field) {
        int result;

        if (object.has(field)) {
            String colorString = safeStringParse(object, field);

            // safeStringParse never returns null here, so the null check is only a guard; the
            // empty string means absent or JSON null.
            if (colorString != null && !colorString.isEmpty()) {
                // Color.parseColor throws IllegalArgumentException for text it cannot read as a
                // color, such as a missing leading hash.
                result = Color.parseColor(colorString);
            } else {
                // Fully transparent black, so an unset color draws nothing rather than failing.
                result = Color.parseColor("#00000000");
            }
        } else {
            result = Color.parseColor("#00000000");
        }

        return result;
    }

}
