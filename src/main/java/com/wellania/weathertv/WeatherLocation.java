/*
 * Holds one saved place for the weather pages: its city name and country, four temperature
 * strings, and the last current-weather and forecast XML answers from the service. The XML fields
 * are marked transient, so serializers that honour that modifier leave them out. The accessors
 * only read and write fields and check nothing, so null or empty values pass straight through.
 */
package com.wellania.weathertv;

public class WeatherLocation {

    /**
     * These names match the "cname" and "country" keys of each object in the favorites JSON that
     * the tests store and read back.
     */
    private String cname;
    private String country;
    private String temperature;
    private String temperatureOne;
    private String temperatureTwo;
    private String temperatureThree;
    // the service's last answers, kept for pages created again; not saved with the places
    private transient String currentWeatherXml;
    private transient String forecastWeatherXml;

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCurrentWeatherXml() {
        return currentWeatherXml;
    }

    public void setCurrentWeatherXml(String currentWeatherXml) {
        this.currentWeatherXml = currentWeatherXml;
    }

    public String getForecastWeatherXml() {
        return forecastWeatherXml;
    }

    public void setForecastWeatherXml(String forecastWeatherXml) {
        this.forecastWeatherXml = forecastWeatherXml;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public void setTemperatureOne(String temperatureOne) {
        this.temperatureOne = temperatureOne;
    }

    public void setTemperatureTwo(String temperatureTwo) {
        this.temperatureTwo = temperatureTwo;
    }

    public void setTemperatureThree(String temperatureThree) {
        this.temperatureThree = temperatureThree;
    }
}
