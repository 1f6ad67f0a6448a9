/*
 * Holds one stored submission of a form: local and online ids, the id of the form it answers, its
 * timestamps, and the answers parsed into a JSON object.
 */
package in.ixradex.discover_branding;

import org.json.JSONObject;

class FormResponse implements Comparable<FormResponse>{
    private int id = 0;
    private int onlineID = 0;
    private int formID = 0;
    /**
     * Stays null until setResponse is given a non-null string that parses as JSON.
     */
    private JSONObject response = null;
    private long createAt;
    private long updateAt;

    public FormResponse(){
        createAt = 0;
        updateAt = 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOnlineID() {
        return onlineID;
    }

    public void setOnlineID(int onlineID) {
        this.onlineID = onlineID;
    }

    public int getFormID() {
        return formID;
    }

    public void setFormID(int formID) {
        this.formID = formID;
    }

    public JSONObject getResponse() {
        return response;
    }

    /**
     * A null string clears the answers; text that fails to parse as JSON is logged and the
     * previously held object is kept.
     */
    public void setResponse(String responseData) {
        if(responseData != null){
            try{
                this.response = new JSONObject(responseData);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            response = null;
        }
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

    @Override
        public int compareTo(FormResponse formResponse) {
            return 0;
        }
}
