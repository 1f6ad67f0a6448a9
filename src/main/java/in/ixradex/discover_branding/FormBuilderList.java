/*
 * Plain holder for a form's ID with its JSON profile, services, fields and submissions.
 */
package in.ixradex.discover_branding;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormBuilderList {
    int id = 0;
    JSONObject profileDetails;
    JSONArray services;
    JSONArray formFields;
    JSONArray submissions;
}
