package in.ixradex.discover_branding;
// One grid tile for MyGridAdapter: an icon resource and a title.

class MyGridListItem {
    private String title;
    private int icon;

    MyGridListItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    String getTitle() {
        return title;
    }

    int getIcon() {
        return icon;
    }
}
