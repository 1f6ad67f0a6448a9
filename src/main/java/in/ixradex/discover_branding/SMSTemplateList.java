package in.ixradex.discover_branding;
// A saved SMS template (TEMPLATES table): name, text with {#key#} placeholders and its comma-joined keys.

public class SMSTemplateList {
    int id;
    String name, template;
    String keys;

    public SMSTemplateList() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }
}
