/*
 * Holds one form's local and online IDs, name, timestamps, notify flag, expiry and its JSON parts.
 * The string setters parse JSON and print any parse error instead of throwing. compareTo orders
 * forms by local ID.
 */
package in.ixradex.discover_branding;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormBuilderForm implements Comparable<FormBuilderForm>{
    private String name = null;
    private int id = 0;
    private int onlineID = 0;
    /**
     * Filled by setters that parse JSON strings, so these fields are null until a string parses.
     */
    private JSONObject profileDetails = null;
    private JSONArray services = null;
    private JSONArray formFields = null;
    private ArrayList<FormResponse> responses = null;
    private long createAt = 0;
    private long updateAt = 0;
    private int notify = 0;
    private JSONObject formData = null;
    /**
     * Starts at -1 until an expiry is set.
     */
    private long formExpiry = -1;

    FormBuilderForm() {
    }

    int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    public int getOnlineID() {
        return onlineID;
    }

    public void setOnlineID(int onlineID) {
        this.onlineID = onlineID;
    }

    JSONObject getProfileDetails() {
        return profileDetails;
    }

    /**
     * Null clears the value; malformed JSON is printed and the previous value stays.
     */
    void setProfileDetails(String profileDetails) {
        try {
            if (profileDetails != null)
                this.profileDetails = new JSONObject(profileDetails);
            else
                this.profileDetails = null;
        }catch (Exception e) {e.printStackTrace();}
    }

    JSONArray getServices() {
        return services;
    }

    void setServices(String services) {
        try {
            // Needs more than two characters, so "" and "[]" both become null while "[1]" is
            // parsed. A parse error keeps the previous value.
            if (services != null && services.length()>2)
                this.services = new JSONArray(services);
            else
                this.services = null;
        }catch (Exception e) {e.printStackTrace();}
    }

    JSONArray getFormFields() {
        return formFields;
    }

    void setFormFields(String formFields) {
        try {
            // Null clears the fields; malformed JSON is printed and the previous array stays.
            if (formFields != null) {
                this.formFields = new JSONArray(formFields);
            } else
                this.formFields = null;
        }catch (Exception e) {e.printStackTrace();}
    }

    ArrayList<FormResponse> getResponses() {
        return responses;
    }

    void setResponses(ArrayList<FormResponse> responses) {
        this.responses = responses;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(FormBuilderForm formBuilderList) {
        return this.getId() - formBuilderList.getId();
    }

    void setNotify(int notify) {
        this.notify = notify;
    }

    int getNotify() {
        return this.notify;
    }

    JSONObject getFormData() {
        return this.formData;
    }

    void setFormData (String formData) {
        try {
            // A parse error is printed and the previous formData stays.
            this.formData = new JSONObject(formData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void addUpdateFormData (String key, Object text) {
        // An object is created only for a non-null value. With a null value and no object yet, put
        // is called on null, and that exception is caught and printed.
        if (text != null && this.formData == null) this.formData = new JSONObject();

        try {
            this.formData.put(key, text);
        }catch (Exception e) {e.printStackTrace();}
    }

    public long getFormExpiry() {
        return formExpiry;
    }

    public void setFormExpiry(long formExpiry) {
        this.formExpiry = formExpiry;
    }
}
