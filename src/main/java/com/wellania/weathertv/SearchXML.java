/*
 * Reads a city search answer from an XML pull parser into three lists: the name attribute of each
 * city element, the text of each country element, and a row joining the newest name with that
 * country. parsingComplete drops from true to false when parsing ends.
 */
package com.wellania.weathertv;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class SearchXML {

    private ArrayList<String> name = new ArrayList<>();
    private ArrayList<String> country = new ArrayList<>();
    private ArrayList<String> listformat = new ArrayList<>();
    public volatile boolean parsingComplete = true;

    public SearchXML(String url) {
        // the answer comes in through the parser handed to parseXMLAndStoreIt
    }

    public ArrayList<String> getName() {
        return name;
    }

    // country codes
    public ArrayList<String> getCountry() {
        return country;
    }

    // "Name, CC", a row each
    public ArrayList<String> getListformat() {
        return listformat;
    }

    public void parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        // Holds the content of the last TEXT event, so at a closing country tag it is that
        // element's text; an empty country element would reuse older text.
        String text = null;
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String tag = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (tag.equals("city")) {
                            name.add(myParser.getAttributeValue(null, "name"));
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = myParser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (tag.equals("country")) {
                            country.add(text);
                            // Pairs the country with the latest city name, so London followed by
                            // GB gives "London, GB". A country before any city makes get(-1)
                            // throw, which ends parsing through the catch.
                            listformat.add(name.get(name.size() - 1) + ", " + text);
                        }
                        break;
                }
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        parsingComplete = false;
    }
}
