/*
 * A plain holder with getters and setters. Every field starts as null, so readers must check
 * before use; for example, getCategories returns null until setCategories is called. The URL and
 * the bitmap are set separately, so an item can carry either one without the other.
 */
package in.ixradex.discover_branding;
// One thought card: HTML text, author, language, categories and its background image.

import android.graphics.Bitmap;

public class ThoughtItem {
    private String text = null;
    private String author = null;
    private String language = null;
    /**
     * The array reference is stored and returned as given, so a change made through one holder of
     * it is seen by the other.
     */
    private String[] categories = null;
    private String imageUrl = null;
    private Bitmap imageBitmap = null;

    public ThoughtItem() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String[] getCategories() {
        return categories;
    }

    public void setCategories(String[] categories) {
        this.categories = categories;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }
}
