/*
 * A plain data holder whose only logic is its ordering: case-insensitive by name, then by number
 * when the names tie. Null values go last in both comparisons. The checked flag starts false and
 * changes only through setChecked.
 */
package in.ixradex.discover_branding;
// One contact (stored, phone, CSV or typed number) with its selection state; sorted by name, then number.

public class ContactsList implements Comparable<ContactsList> {
    private int id, groupID;
    private String cID, name, number, email, address1, address2, city, state, image, dob;
    private boolean checked = false;

    public ContactsList() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getcID() {
        return cID;
    }

    public void setcID(String cID) {
        this.cID = cID;
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Example: "abc" and "ABC" tie on name, so the numbers decide. equals is not overridden, so
     * two contacts that compare as 0 are still unequal objects.
     */
    @Override
    public int compareTo(ContactsList contactsList) {
        int result = compareText(this.name, contactsList.name);
        if (result == 0) {
            result = compareText(this.number, contactsList.number);
        }
        return result;
    }

    /**
     * The comparison is null-safe and ignores case. Null against null gives 0, null against text
     * gives 1 so nulls sort last, and text against null gives -1.
     */
    private static int compareText(String first, String second) {
        if (first == null) {
            return second == null ? 0 : 1;
        }
        if (second == null) {
            return -1;
        }
        return first.compareToIgnoreCase(second);
    }
}
