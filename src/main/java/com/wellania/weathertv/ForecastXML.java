/*
 * Gathers a daily forecast from an XML pull parser into three string lists in document order: each
 * time element adds its day attribute, each symbol element its var, and each temperature element
 * its day value. The getters hand out these same lists, not copies.
 */
package com.wellania.weathertv;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class ForecastXML {

    private ArrayList<String> date = new ArrayList<>();
    private ArrayList<String> temperature = new ArrayList<>();
    private ArrayList<String> iconType = new ArrayList<>();
    /**
     * Starts true and turns false once parseXMLAndStoreIt returns, even after a failure; volatile
     * so that a thread polling it sees the change.
     */
    public volatile boolean parsingComplete = true;

    public ForecastXML(String url) {
        // the answer comes in through the parser handed to parseXMLAndStoreIt
    }

    // index 0 is today
    public ArrayList<String> getDate() {
        return date;
    }

    public ArrayList<String> getTemperature() {
        return temperature;
    }

    public ArrayList<String> getIconType() {
        return iconType;
    }

    public void parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String tag = myParser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if (tag.equals("time")) {
                        date.add(myParser.getAttributeValue(null, "day"));
                    } else if (tag.equals("symbol")) {
                        iconType.add(myParser.getAttributeValue(null, "var"));
                    } else if (tag.equals("temperature")) {
                        temperature.add(myParser.getAttributeValue(null, "day"));
                    }
                }
                event = myParser.next();
            }
        } catch (Exception e) {
            // Parsing stops at the first error, and entries added before it stay in the lists.
            e.printStackTrace();
        }
        parsingComplete = false;
    }
}
