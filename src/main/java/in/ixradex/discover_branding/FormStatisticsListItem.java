/*
 * A plain mutable holder, filled through setters after the empty constructor. The time number and
 * the dateTime text are kept as separate fields and nothing here derives one from the other, so a
 * caller that fills one must fill the other itself if both are read.
 */
package in.ixradex.discover_branding;
// One visit row of the form statistics list: form id, place and time.

public class FormStatisticsListItem {
    private int formID;
    private String country, region, city, dateTime;
    private long time;

    public FormStatisticsListItem() {

    }

    public int getFormID() {
        return formID;
    }

    public void setFormID(int formID) {
        this.formID = formID;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}
