/*
 * Entries count as equal by path, while their sort order comes from the name. A list or set
 * therefore matches an entry by the file it points at, and sorting lays the entries out
 * alphabetically.
 */
package in.ixradex.discover_branding;
// A CSV file offered on the CSV tab: its name, path (file path or content Uri) and icon.

public class CSVList implements Comparable<CSVList> {
    private String name, path;
    private int icon;

    public CSVList() {

    }

    public CSVList(String name, String path, int icon) {
        this.name = name;
        this.path = path;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    /**
     * Two entries with the same path are equal even if their names or icons differ. hashCode also
     * uses only the path, so the two methods agree in hash sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CSVList)) {
            return false;
        }
        CSVList other = (CSVList) o;
        return path != null ? path.equals(other.path) : other.path == null;
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }

    /**
     * The name comparison ignores case, so "b.csv" sorts after "A.csv". A null name sorts after
     * every named entry and ties with another null name.
     */
    @Override
    public int compareTo(CSVList csvList) {
        if (name == null) {
            return csvList.name == null ? 0 : 1;
        }
        if (csvList.name == null) {
            return -1;
        }
        return name.compareToIgnoreCase(csvList.name);
    }
}
