/*
 * Reads current conditions from an XML answer into string fields in one pass over a pull parser.
 * Attributes of the city, sun, temperature, humidity, pressure, speed, direction and clouds
 * elements are taken at their start tags, and the country comes from the text read before the
 * closing country tag. A repeated element overwrites the earlier value, so an answer listing
 * several cities leaves the last one's data. Fields stay null when their element or attribute is
 * absent.
 */
package com.wellania.weathertv;

import org.xmlpull.v1.XmlPullParser;

public class WeatherXML {

    private String name;
    private String country;
    private String temperature;
    private String windDesc;
    private String windSpeed;
    private String windBearing;
    private String windcompass;
    private String cloud;
    private String pressure;
    private String humidity;
    private String sunrise;
    private String sunset;
    public volatile boolean parsingComplete = true;

    public WeatherXML(String url) {
        // the answer comes in through the parser handed to parseXMLAndStoreIt
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    public String getTemperature() {
        return temperature;
    }

    public String getWindDesc() {
        return windDesc;
    }

    public String getWindSpeed() {
        return windSpeed;
    }

    public String getWindBearing() {
        return windBearing;
    }

    public String getWindcompass() {
        return windcompass;
    }

    public String getCloud() {
        return cloud;
    }

    public String getPressure() {
        return pressure;
    }

    public String getHumidity() {
        return humidity;
    }

    public String getSunrise() {
        return sunrise;
    }

    public String getSunset() {
        return sunset;
    }

    public void parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        String text = null;
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // getName gives null on TEXT events, so tag is compared only in the START_TAG and
                // END_TAG branches, where it is set.
                String tag = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (tag.equals("city")) {
                            name = myParser.getAttributeValue(null, "name");
                        } else if (tag.equals("sun")) {
                            sunrise = myParser.getAttributeValue(null, "rise");
                            sunset = myParser.getAttributeValue(null, "set");
                        } else if (tag.equals("temperature")) {
                            // Stored as sent, without reading the unit attribute; for example,
                            // StubServer's value marked kelvin stays that raw number.
                            temperature = myParser.getAttributeValue(null, "value");
                        } else if (tag.equals("humidity")) {
                            humidity = myParser.getAttributeValue(null, "value");
                        } else if (tag.equals("pressure")) {
                            pressure = myParser.getAttributeValue(null, "value");
                        } else if (tag.equals("speed")) {
                            windSpeed = myParser.getAttributeValue(null, "value");
                            windDesc = myParser.getAttributeValue(null, "name");
                        } else if (tag.equals("direction")) {
                            // The numeric bearing and the compass code both come from the one
                            // direction element.
                            windBearing = myParser.getAttributeValue(null, "value");
                            windcompass = myParser.getAttributeValue(null, "code");
                        } else if (tag.equals("clouds")) {
                            // Only the name attribute of clouds is kept; its numeric value
                            // attribute is not read.
                            cloud = myParser.getAttributeValue(null, "name");
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = myParser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (tag.equals("country")) {
                            // text is the last TEXT event seen, normally the country element's
                            // content; if that element is empty, the earlier text is taken
                            // instead.
                            country = text;
                        }
                        break;
                }
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after a normal end and after a caught exception alike, so false does not mean
        // that every field was filled.
        parsingComplete = false;
    }
}
