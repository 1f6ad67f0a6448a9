/*
 * Holds one category row with main and child names, icons and sort keys, and orders rows by one of
 * the two sort keys. OfflineGallery fills instances from its CATEGORIES table and writes them back
 * by ID. COMPARE is neither read from nor written to that table, so it must be set on each
 * instance before sorting to choose between MAIN_SORT and CHILD_SORT.
 */
package in.ixradex.discover_branding;

class OfflineCategories implements Comparable<OfflineCategories> {
    /**
     * -1 until set; OfflineGallery uses it as the _ID key for lookup, update and delete.
     */
    int ID = -1;
    private String
            MAIN = null,
            MAIN_ICON = null,
            MAIN_SORT = null,
            CHILD = null,
            CHILD_ICON = null,
            CHILD_SORT = null,
            COMPARE = null;

    OfflineCategories() {
    }

    /**
     * Leaves COMPARE null, so compareTo returns 0 for such an object until setCOMPARE is called.
     */
    public OfflineCategories(int ID, String MAIN, String MAIN_ICON, String MAIN_SORT, String CHILD, String CHILD_ICON, String CHILD_SORT) {
        this.ID = ID;
        this.MAIN = MAIN;
        this.MAIN_ICON = MAIN_ICON;
        this.MAIN_SORT = MAIN_SORT;
        this.CHILD = CHILD;
        this.CHILD_ICON = CHILD_ICON;
        this.CHILD_SORT = CHILD_SORT;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getMAIN() {
        return MAIN;
    }

    public void setMAIN(String MAIN) {
        this.MAIN = MAIN;
    }

    public String getMAIN_ICON() {
        return MAIN_ICON;
    }

    public void setMAIN_ICON(String MAIN_ICON) {
        this.MAIN_ICON = MAIN_ICON;
    }

    public String getMAIN_SORT() {
        return MAIN_SORT;
    }

    public void setMAIN_SORT(String MAIN_SORT) {
        this.MAIN_SORT = MAIN_SORT;
    }

    public String getCHILD() {
        return CHILD;
    }

    public void setCHILD(String CHILD) {
        this.CHILD = CHILD;
    }

    public String getCHILD_ICON() {
        return CHILD_ICON;
    }

    public void setCHILD_ICON(String CHILD_ICON) {
        this.CHILD_ICON = CHILD_ICON;
    }

    public String getCHILD_SORT() {
        return CHILD_SORT;
    }

    public void setCHILD_SORT(String CHILD_SORT) {
        this.CHILD_SORT = CHILD_SORT;
    }

    public String getCOMPARE() {
        return COMPARE;
    }

    public void setCOMPARE(String COMPARE) {
        this.COMPARE = COMPARE;
    }

    /**
     * Only this object's COMPARE picks the key. Sort fields compare as strings, so "10" sorts
     * before "9". If COMPARE is neither "MAIN" nor "CHILD", the result is 0; a null sort
     * field sorts before any non-null one.
     */
    @Override
    public int compareTo(OfflineCategories offlineCategories) {
        int result = 0;

        // A null argument throws inside the try, is printed, and yields 0, so the two objects
        // compare as equal.
        try {
            if ("MAIN".equals(this.COMPARE))
                result = compareSort(this.MAIN_SORT, offlineCategories.getMAIN_SORT());
            else if ("CHILD".equals(this.COMPARE))
                result = compareSort(this.CHILD_SORT, offlineCategories.getCHILD_SORT());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Null-safe string order: ("B", "A") gives a positive value, (null, "A") gives -1 and (null,
     * null) gives 0.
     */
    private static int compareSort(String a, String b) {
        if (a == null) return b == null ? 0 : -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }
}
