/*
 * Wraps a list of getImagesList entries in one Serializable object. The constructor and setter
 * keep the caller's list reference itself, so later changes to that list show through
 * getCategoryList.
 */
package in.ixradex.discover_branding;

import java.io.Serializable;
import java.util.ArrayList;

class getImagesListWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<getImagesList> categoryList = new ArrayList<getImagesList>();
    public getImagesListWrapper(ArrayList<getImagesList> categoryList) {
        this.categoryList = categoryList;
    }
    public ArrayList<getImagesList> getCategoryList() {
        return categoryList;
    }
    public void setCategoryList(ArrayList<getImagesList> categoryList) {
        this.categoryList = categoryList;
    }
}
