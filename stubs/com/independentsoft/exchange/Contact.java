// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.util.Date;

/** Built by the caller with the setters; read back through Service.getContact. */
public class Contact extends Item {
    private static final long serialVersionUID = 1L;

    public Contact() {
    }

    public String getAssistantName() {
        return str("AssistantName");
    }

    public void setAssistantName(String assistantName) {
        values.put("AssistantName", assistantName);
    }

    public String getAssistantPhone() {
        return str("AssistantPhone");
    }

    public void setAssistantPhone(String assistantPhone) {
        values.put("AssistantPhone", assistantPhone);
    }

    public String getBusinessAddressStreet() {
        return str("BusinessAddressStreet");
    }

    public void setBusinessAddressStreet(String businessAddressStreet) {
        values.put("BusinessAddressStreet", businessAddressStreet);
    }

    public String getBusinessAddressCity() {
        return str("BusinessAddressCity");
    }

    public void setBusinessAddressCity(String businessAddressCity) {
        values.put("BusinessAddressCity", businessAddressCity);
    }

    public String getBusinessAddressState() {
        return str("BusinessAddressState");
    }

    public void setBusinessAddressState(String businessAddressState) {
        values.put("BusinessAddressState", businessAddressState);
    }

    public String getBusinessAddressPostalCode() {
        return str("BusinessAddressPostalCode");
    }

    public void setBusinessAddressPostalCode(String businessAddressPostalCode) {
        values.put("BusinessAddressPostalCode", businessAddressPostalCode);
    }

    public String getBusinessAddressCountry() {
        return str("BusinessAddressCountry");
    }

    public void setBusinessAddressCountry(String businessAddressCountry) {
        values.put("BusinessAddressCountry", businessAddressCountry);
    }

    public String getBusinessFax() {
        return str("BusinessFax");
    }

    public void setBusinessFax(String businessFax) {
        values.put("BusinessFax", businessFax);
    }

    public String getBusinessPhone() {
        return str("BusinessPhone");
    }

    public void setBusinessPhone(String businessPhone) {
        values.put("BusinessPhone", businessPhone);
    }

    public String getBusinessPhone2() {
        return str("BusinessPhone2");
    }

    public void setBusinessPhone2(String businessPhone2) {
        values.put("BusinessPhone2", businessPhone2);
    }

    public String getCallbackPhone() {
        return str("CallbackPhone");
    }

    public void setCallbackPhone(String callbackPhone) {
        values.put("CallbackPhone", callbackPhone);
    }

    public String getCarPhone() {
        return str("CarPhone");
    }

    public void setCarPhone(String carPhone) {
        values.put("CarPhone", carPhone);
    }

    public String getCompanyName() {
        return str("CompanyName");
    }

    public void setCompanyName(String companyName) {
        values.put("CompanyName", companyName);
    }

    public String getCompanyPhone() {
        return str("CompanyPhone");
    }

    public void setCompanyPhone(String companyPhone) {
        values.put("CompanyPhone", companyPhone);
    }

    public String getDepartment() {
        return str("Department");
    }

    public void setDepartment(String department) {
        values.put("Department", department);
    }

    public String getEmail1Address() {
        return str("Email1Address");
    }

    public void setEmail1Address(String email1Address) {
        values.put("Email1Address", email1Address);
    }

    public String getEmail1Type() {
        return str("Email1Type");
    }

    public void setEmail1Type(String email1Type) {
        values.put("Email1Type", email1Type);
    }

    public String getEmail2Address() {
        return str("Email2Address");
    }

    public void setEmail2Address(String email2Address) {
        values.put("Email2Address", email2Address);
    }

    public String getEmail2Type() {
        return str("Email2Type");
    }

    public void setEmail2Type(String email2Type) {
        values.put("Email2Type", email2Type);
    }

    public String getEmail3Address() {
        return str("Email3Address");
    }

    public void setEmail3Address(String email3Address) {
        values.put("Email3Address", email3Address);
    }

    public String getEmail3Type() {
        return str("Email3Type");
    }

    public void setEmail3Type(String email3Type) {
        values.put("Email3Type", email3Type);
    }

    public String getGivenName() {
        return str("GivenName");
    }

    public void setGivenName(String givenName) {
        values.put("GivenName", givenName);
    }

    public String getHomeAddressStreet() {
        return str("HomeAddressStreet");
    }

    public void setHomeAddressStreet(String homeAddressStreet) {
        values.put("HomeAddressStreet", homeAddressStreet);
    }

    public String getHomeAddressCity() {
        return str("HomeAddressCity");
    }

    public void setHomeAddressCity(String homeAddressCity) {
        values.put("HomeAddressCity", homeAddressCity);
    }

    public String getHomeAddressState() {
        return str("HomeAddressState");
    }

    public void setHomeAddressState(String homeAddressState) {
        values.put("HomeAddressState", homeAddressState);
    }

    public String getHomeAddressPostalCode() {
        return str("HomeAddressPostalCode");
    }

    public void setHomeAddressPostalCode(String homeAddressPostalCode) {
        values.put("HomeAddressPostalCode", homeAddressPostalCode);
    }

    public String getHomeAddressCountry() {
        return str("HomeAddressCountry");
    }

    public void setHomeAddressCountry(String homeAddressCountry) {
        values.put("HomeAddressCountry", homeAddressCountry);
    }

    public String getHomeFax() {
        return str("HomeFax");
    }

    public void setHomeFax(String homeFax) {
        values.put("HomeFax", homeFax);
    }

    public String getHomePhone() {
        return str("HomePhone");
    }

    public void setHomePhone(String homePhone) {
        values.put("HomePhone", homePhone);
    }

    public String getHomePhone2() {
        return str("HomePhone2");
    }

    public void setHomePhone2(String homePhone2) {
        values.put("HomePhone2", homePhone2);
    }

    public String getInstantMessengerAddress1() {
        return str("InstantMessengerAddress1");
    }

    public void setInstantMessengerAddress1(String instantMessengerAddress1) {
        values.put("InstantMessengerAddress1", instantMessengerAddress1);
    }

    public String getInstantMessengerAddress2() {
        return str("InstantMessengerAddress2");
    }

    public void setInstantMessengerAddress2(String instantMessengerAddress2) {
        values.put("InstantMessengerAddress2", instantMessengerAddress2);
    }

    public String getInstantMessengerAddress3() {
        return str("InstantMessengerAddress3");
    }

    public void setInstantMessengerAddress3(String instantMessengerAddress3) {
        values.put("InstantMessengerAddress3", instantMessengerAddress3);
    }

    public String getManager() {
        return str("Manager");
    }

    public void setManager(String manager) {
        values.put("Manager", manager);
    }

    public String getMiddleName() {
        return str("MiddleName");
    }

    public void setMiddleName(String middleName) {
        values.put("MiddleName", middleName);
    }

    public String getMobilePhone() {
        return str("MobilePhone");
    }

    public void setMobilePhone(String mobilePhone) {
        values.put("MobilePhone", mobilePhone);
    }

    public String getNickname() {
        return str("Nickname");
    }

    public void setNickname(String nickname) {
        values.put("Nickname", nickname);
    }

    public String getOfficeLocation() {
        return str("OfficeLocation");
    }

    public void setOfficeLocation(String officeLocation) {
        values.put("OfficeLocation", officeLocation);
    }

    public String getOtherAddressStreet() {
        return str("OtherAddressStreet");
    }

    public void setOtherAddressStreet(String otherAddressStreet) {
        values.put("OtherAddressStreet", otherAddressStreet);
    }

    public String getOtherAddressCity() {
        return str("OtherAddressCity");
    }

    public void setOtherAddressCity(String otherAddressCity) {
        values.put("OtherAddressCity", otherAddressCity);
    }

    public String getOtherAddressState() {
        return str("OtherAddressState");
    }

    public void setOtherAddressState(String otherAddressState) {
        values.put("OtherAddressState", otherAddressState);
    }

    public String getOtherAddressPostalCode() {
        return str("OtherAddressPostalCode");
    }

    public void setOtherAddressPostalCode(String otherAddressPostalCode) {
        values.put("OtherAddressPostalCode", otherAddressPostalCode);
    }

    public String getOtherAddressCountry() {
        return str("OtherAddressCountry");
    }

    public void setOtherAddressCountry(String otherAddressCountry) {
        values.put("OtherAddressCountry", otherAddressCountry);
    }

    public String getOtherFax() {
        return str("OtherFax");
    }

    public void setOtherFax(String otherFax) {
        values.put("OtherFax", otherFax);
    }

    public String getOtherPhone() {
        return str("OtherPhone");
    }

    public void setOtherPhone(String otherPhone) {
        values.put("OtherPhone", otherPhone);
    }

    public String getProfession() {
        return str("Profession");
    }

    public void setProfession(String profession) {
        values.put("Profession", profession);
    }

    public String getSpouseName() {
        return str("SpouseName");
    }

    public void setSpouseName(String spouseName) {
        values.put("SpouseName", spouseName);
    }

    public String getSurname() {
        return str("Surname");
    }

    public void setSurname(String surname) {
        values.put("Surname", surname);
    }

    public String getTitle() {
        return str("Title");
    }

    public void setTitle(String title) {
        values.put("Title", title);
    }

    public Date getBirthday() {
        return (Date) values.get("Birthday");
    }

    public void setBirthday(Date birthday) {
        values.put("Birthday", birthday);
    }

    public Date getWeddingAnniversary() {
        return (Date) values.get("WeddingAnniversary");
    }

    public void setWeddingAnniversary(Date weddingAnniversary) {
        values.put("WeddingAnniversary", weddingAnniversary);
    }

    public String getBusinessAddress() {
        return address("BusinessAddress");
    }

    public String getHomeAddress() {
        return address("HomeAddress");
    }

    public String getOtherAddress() {
        return address("OtherAddress");
    }

    /** Street, city, state, postal code and country joined; null when all are empty. */
    private String address(String prefix) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{"Street", "City", "State", "PostalCode", "Country"}) {
            String value = str(prefix + part);
            if (value != null && value.length() > 0) {
                sb.append(sb.length() > 0 ? ", " : "").append(value);
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    public void setBody(Body body) {
        values.put("Body", body);
    }

    public String getBodyPlainText() {
        Body body = getBody();
        return body != null && body.type == BodyType.TEXT ? body.text : null;
    }

    /** Content of the contact photo attachment, filled in by Service.getContact. */
    public byte[] getPhoto() {
        return (byte[]) values.get("Photo");
    }
}
