/*
 * Plain holder for location and currency values, each kept as a String and null until its setter
 * runs. The class parses nothing. Values such as latitude and longitude stay text, so callers must
 * convert them before doing arithmetic. The constructor only keeps the raw text it is given; the
 * named fields are filled through the setters.
 */
package in.ixradex.discover_branding;

class geoLocation {
    private String ip=null;
    private String city=null;
    private String regionCode=null;
    private String regionName=null;
    private String areaCode=null;
    private String dmaCode=null;
    private String countryCode=null;
    private String countryName=null;
    private String continentCode=null;
    /**
     * Field and accessors share this spelling, so renaming means changing the getter and setter
     * together.
     */
    private String continetName=null;
    /**
     * Held as text exactly as supplied; no range or format check is made here.
     */
    private String latitude=null;
    private String longitude=null;
    private String timeZone=null;
    private String currencyCode=null;
    private String currencySymbol=null;
    private String currencySymbolUtf8=null;
    private String currencyConverter=null;
    private String currency=null;
    /**
     * Separate from regionCode and regionName. Its accessors below are public, while the other
     * accessors are package-private.
     */
    private String region=null;
    /**
     * Nothing in this class sets it except setError, so null means no error was recorded through
     * that setter.
     */
    private String error=null;
    private String geoData=null;

    /**
     * A null argument leaves geoData at its default null, so the check changes nothing in that
     * case; non-null text is stored as given.
     */
    public geoLocation(String geoData){
        if(geoData!=null){
            this.geoData=geoData;
        }
    }

    String getIp() {
        return ip;
    }

    void setIp(String ip) {
        this.ip = ip;
    }

    String getCity() {
        return city;
    }

    void setCity(String city) {
        this.city = city;
    }

    String getRegionCode() {
        return regionCode;
    }

    void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    String getRegionName() {
        return regionName;
    }

    void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    String getAreaCode() {
        return areaCode;
    }

    void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    String getDmaCode() {
        return dmaCode;
    }

    void setDmaCode(String dmaCode) {
        this.dmaCode = dmaCode;
    }

    String getCountryCode() {
        return countryCode;
    }

    void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    String getCountryName() {
        return countryName;
    }

    void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    String getContinentCode() {
        return continentCode;
    }

    void setContinentCode(String continentCode) {
        this.continentCode = continentCode;
    }

    String getContinetName() {
        return continetName;
    }

    void setContinetName(String continetName) {
        this.continetName = continetName;
    }

    String getLatitude() {
        return latitude;
    }

    void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    String getLongitude() {
        return longitude;
    }

    void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    String getTimeZone() {
        return timeZone;
    }

    void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    String getCurrencyCode() {
        return currencyCode;
    }

    void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    String getCurrencySymbol() {
        return currencySymbol;
    }

    void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    String getCurrencySymbolUtf8() {
        return currencySymbolUtf8;
    }

    void setCurrencySymbolUtf8(String currencySymbolUtf8) {
        this.currencySymbolUtf8 = currencySymbolUtf8;
    }

    String getCurrencyConverter() {
        return currencyConverter;
    }

    void setCurrencyConverter(String currencyConverter) {
        this.currencyConverter = currencyConverter;
    }

    String getCurrency() {
        return currency;
    }

    void setCurrency(String currency) {
        this.currency = currency;
    }

    String getError() {
        return error;
    }

    void setError(String error) {
        this.error = error;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }
}
