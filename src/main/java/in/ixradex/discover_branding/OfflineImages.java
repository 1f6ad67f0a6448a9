/*
 * Holds one image row (ID, name, URL, category and an OFFLINE value) plus a DOWNLOADED flag that
 * is not a table column and is derived from OFFLINE.
 */
package in.ixradex.discover_branding;

class OfflineImages {
    /**
     * -1 until set; OfflineGallery uses it as the _ID key.
     */
    int ID = -1;
    private boolean DOWNLOADED = false;
    private String
            NAME = null,
            URL = null,
            CATEGORY = null,
            OFFLINE = null;

    OfflineImages() {
    }

    public OfflineImages(int ID, String NAME, String URL, String CATEGORY, String OFFLINE) {
        this.ID = ID;
        this.NAME = NAME;
        this.URL = URL;
        this.CATEGORY = CATEGORY;
        this.OFFLINE = OFFLINE;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public boolean isDOWNLOADED() {
        return DOWNLOADED;
    }

    public void setDOWNLOADED(boolean DOWNLOADED) {
        this.DOWNLOADED = DOWNLOADED;
    }

    public String getNAME() {
        return NAME;
    }

    public void setNAME(String NAME) {
        this.NAME = NAME;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getCATEGORY() {
        return CATEGORY;
    }

    public void setCATEGORY(String CATEGORY) {
        this.CATEGORY = CATEGORY;
    }

    public String getOFFLINE() {
        return OFFLINE;
    }

    /**
     * A non-null OFFLINE sets DOWNLOADED to true. A null value leaves DOWNLOADED as it was, so it
     * is never reset to false here.
     */
    public void setOFFLINE(String OFFLINE) {
        this.OFFLINE = OFFLINE;
        if(OFFLINE != null){
            setDOWNLOADED(true);
        }
    }
}
