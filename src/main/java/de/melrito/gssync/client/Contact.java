/*
 * Mutable holder for one synced phone contact: name parts, a phone number, an info text and an id.
 * It also formats a display name or a debug string and makes field-by-field copies.
 */
package de.melrito.gssync.client;

public class Contact {
    private String LastName;
    private String FirstName;
    private String Phonenumber;
    
    private String info = null;
    private String id = null;
    
    public void setLastName(String LastName) {
    	this.LastName = LastName;
    }
    public void setFirstName(String FirstName) {
    	this.FirstName = FirstName;
    }
    public void setPhonenumber(String Phonenumber) {
    	this.Phonenumber = Phonenumber;
    }
    public void setInfo(String info) {
    	this.info = info;
    }
    public void setId(String id) {
    	this.id = id;
    }

    public String getLastName() {
        return LastName;
    }
    public String getFirstName() {
    	return FirstName;
    }
    public String getPhonenumber() {
    	return Phonenumber;
    }
    public String getDisplayName() {
    	// Adds the comma only when both names are non-empty; for example "Doe" and "Jane" give
    	// "Doe, Jane", while "" and "Jane" give "Jane".
    	return LastName + (( ( !"".equals(LastName) ) && ( !"".equals(FirstName) ) ) ? ", " : "") + FirstName;
    }
    public String getInfo() {
    	return info;
    }
    public String getId() {
    	return id;
    }
    
    public String toString() {
    	String s = new String();
    	s += LastName;
    	s += ", ";
    	s += FirstName;
    	s += ": ";
    	s += Phonenumber;
    	s += ": ";
    	s += info;
    	s += ": ";
    	s += id;
    	
    	return s;
    }
    
    /**
     * The copy shares the same immutable String values, so later changes to either contact leave
     * the other unchanged.
     */
    public Contact copy() {
    	Contact c = new Contact();
    	c.LastName = this.LastName;
    	c.FirstName = this.FirstName;
    	c.Phonenumber = this.Phonenumber;
    	c.info = this.info;
    	c.id = this.id;
    	return c;
    }
}
