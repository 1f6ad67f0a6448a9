package in.ixradex.discover_branding;
// One entry of the countries list: id, short name, name and phone code.

public class Country {
    private int id = 0;
    private String shortName = null;
    private String name = null;
    private String code = null;

    public Country() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
