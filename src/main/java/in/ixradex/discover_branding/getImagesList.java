/*
 * One image entry with an image value, text, sort key, parent and list position, plus download
 * flags. It can be serialized and sorted. compareTo looks at the sort key alone, so entries with
 * equal keys compare as 0 even when other fields differ.
 */
package in.ixradex.discover_branding;

import java.io.Serializable;

public class getImagesList implements Comparable<getImagesList>, Serializable {
    private static final long serialVersionUID = 1L;
    private  String getImagesImage=null,getGetImagesText=null,getImagesSortBy=null,parent;
   /**
    * New entries count as downloaded and not downloading until the setters change that.
    */
   private boolean Downloading=false,downloaded=true;
   /**
    * Stays -1 until setPosition is called.
    */
   int position=-1;
    public boolean isDownloading() {
        return Downloading;
    }

    public void setDownloading(boolean downloading) {
        Downloading = downloading;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getGetImagesSortBy() {
        return getImagesSortBy;
    }

    public void setGetImagesSortBy(String getImagesSortBy) {
        this.getImagesSortBy = getImagesSortBy;
    }

    public String getGetImagesImage() {
        return getImagesImage;
    }

    public void setGetImagesImage(String imagesImage) {
        getImagesImage = imagesImage;
    }

    public String getGetGetImagesText() {
        return getGetImagesText;
    }

    public void setGetGetImagesText(String getImagesText) {
        this.getGetImagesText = getImagesText;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Keys compare as Strings, so "10" sorts before "9". A null key sorts before any non-null key,
     * and two null keys compare equal.
     */
    @Override
    public int compareTo(getImagesList images) {
        // Stays -1 if anything in the try throws, for example when images is null, so such a
        // comparison puts this entry first.
        int i = -1;
        try {
            String mine = this.getGetImagesSortBy(), theirs = images.getGetImagesSortBy();
            if (mine == null || theirs == null) {
                return mine == theirs ? 0 : (mine == null ? -1 : 1);
            }
            i = mine.compareTo(theirs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }
}
