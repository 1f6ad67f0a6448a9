package in.ixradex.discover_branding;

/**
 * Holds one gallery entry: its remote image string, an optional local file path, a database id and
 * a selection flag. Entries sort with the highest id first.
 */
public class DS_Gallery_List implements Comparable<DS_Gallery_List> {
    String Image, offlineImage = null;
    int id = 0;
    boolean selected = false;

    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        this.Image = image;
    }

    public String getOfflineImage() {
        return offlineImage;
    }

    public void setOfflineImage(String offlineImage) {
        this.offlineImage = offlineImage;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    // Descending order by id, compared as numbers
    @Override
    public int compareTo(DS_Gallery_List o) {

        // Integer.compare on two ints cannot throw, so this default is returned only when o is
        // null and getId throws a NullPointerException.
        int r = -1;
        try
        {

            // Example: with this=2 and o=100, 100 is greater than 2, so 100 sorts before
            // 2.
            r = Integer.compare(o.getId(), this.getId());

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return r;

    }
}
