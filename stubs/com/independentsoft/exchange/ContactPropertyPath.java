// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ContactPropertyPath {
    public static final UnindexedPropertyPath ASSISTANT_NAME = new UnindexedPropertyPath("AssistantName");
    public static final UnindexedPropertyPath ASSISTANT_PHONE = new UnindexedPropertyPath("AssistantPhone");
    /**
     * Here the address parts, e-mail addresses and instant messenger addresses are plain unindexed
     * paths. Exchange Web Services names each of them as an indexed field instead: one field URI
     * plus an index such as Business, Home, Other, EmailAddress1 or ImAddress1.
     */
    public static final UnindexedPropertyPath BUSINESS_ADDRESS_STREET = new UnindexedPropertyPath("BusinessAddressStreet");
    public static final UnindexedPropertyPath BUSINESS_ADDRESS_CITY = new UnindexedPropertyPath("BusinessAddressCity");
    public static final UnindexedPropertyPath BUSINESS_ADDRESS_STATE = new UnindexedPropertyPath("BusinessAddressState");
    public static final UnindexedPropertyPath BUSINESS_ADDRESS_POSTAL_CODE = new UnindexedPropertyPath("BusinessAddressPostalCode");
    public static final UnindexedPropertyPath BUSINESS_ADDRESS_COUNTRY = new UnindexedPropertyPath("BusinessAddressCountry");
    /**
     * In this stub an indexed path holds only its key string and no separate field index. Indexed
     * and unindexed paths therefore reach the one value map of Item in the same way, whereas
     * Exchange Web Services sends a phone number as a field URI together with its index.
     */
    public static final IndexedPropertyPath BUSINESS_FAX = new IndexedPropertyPath("BusinessFax");
    public static final IndexedPropertyPath BUSINESS_PHONE = new IndexedPropertyPath("BusinessPhone");
    public static final IndexedPropertyPath BUSINESS_PHONE2 = new IndexedPropertyPath("BusinessPhone2");
    public static final IndexedPropertyPath CALLBACK_PHONE = new IndexedPropertyPath("CallbackPhone");
    public static final IndexedPropertyPath CAR_PHONE = new IndexedPropertyPath("CarPhone");
    public static final UnindexedPropertyPath COMPANY_NAME = new UnindexedPropertyPath("CompanyName");
    public static final IndexedPropertyPath COMPANY_PHONE = new IndexedPropertyPath("CompanyPhone");
    public static final UnindexedPropertyPath DEPARTMENT = new UnindexedPropertyPath("Department");
    public static final UnindexedPropertyPath EMAIL1_ADDRESS = new UnindexedPropertyPath("Email1Address");
    public static final UnindexedPropertyPath EMAIL1_TYPE = new UnindexedPropertyPath("Email1Type");
    public static final UnindexedPropertyPath EMAIL2_ADDRESS = new UnindexedPropertyPath("Email2Address");
    public static final UnindexedPropertyPath EMAIL2_TYPE = new UnindexedPropertyPath("Email2Type");
    public static final UnindexedPropertyPath EMAIL3_ADDRESS = new UnindexedPropertyPath("Email3Address");
    public static final UnindexedPropertyPath EMAIL3_TYPE = new UnindexedPropertyPath("Email3Type");
    public static final UnindexedPropertyPath GIVEN_NAME = new UnindexedPropertyPath("GivenName");
    public static final UnindexedPropertyPath HOME_ADDRESS_STREET = new UnindexedPropertyPath("HomeAddressStreet");
    public static final UnindexedPropertyPath HOME_ADDRESS_CITY = new UnindexedPropertyPath("HomeAddressCity");
    public static final UnindexedPropertyPath HOME_ADDRESS_STATE = new UnindexedPropertyPath("HomeAddressState");
    public static final UnindexedPropertyPath HOME_ADDRESS_POSTAL_CODE = new UnindexedPropertyPath("HomeAddressPostalCode");
    public static final UnindexedPropertyPath HOME_ADDRESS_COUNTRY = new UnindexedPropertyPath("HomeAddressCountry");
    public static final IndexedPropertyPath HOME_FAX = new IndexedPropertyPath("HomeFax");
    public static final IndexedPropertyPath HOME_PHONE = new IndexedPropertyPath("HomePhone");
    public static final IndexedPropertyPath HOME_PHONE2 = new IndexedPropertyPath("HomePhone2");
    public static final UnindexedPropertyPath INSTANT_MESSENGER_ADDRESS1 = new UnindexedPropertyPath("InstantMessengerAddress1");
    public static final UnindexedPropertyPath INSTANT_MESSENGER_ADDRESS2 = new UnindexedPropertyPath("InstantMessengerAddress2");
    public static final UnindexedPropertyPath INSTANT_MESSENGER_ADDRESS3 = new UnindexedPropertyPath("InstantMessengerAddress3");
    public static final UnindexedPropertyPath MANAGER = new UnindexedPropertyPath("Manager");
    public static final UnindexedPropertyPath MIDDLE_NAME = new UnindexedPropertyPath("MiddleName");
    public static final IndexedPropertyPath MOBILE_PHONE = new IndexedPropertyPath("MobilePhone");
    public static final UnindexedPropertyPath NICKNAME = new UnindexedPropertyPath("Nickname");
    public static final UnindexedPropertyPath OFFICE_LOCATION = new UnindexedPropertyPath("OfficeLocation");
    public static final UnindexedPropertyPath OTHER_ADDRESS_STREET = new UnindexedPropertyPath("OtherAddressStreet");
    public static final UnindexedPropertyPath OTHER_ADDRESS_CITY = new UnindexedPropertyPath("OtherAddressCity");
    public static final UnindexedPropertyPath OTHER_ADDRESS_STATE = new UnindexedPropertyPath("OtherAddressState");
    public static final UnindexedPropertyPath OTHER_ADDRESS_POSTAL_CODE = new UnindexedPropertyPath("OtherAddressPostalCode");
    public static final UnindexedPropertyPath OTHER_ADDRESS_COUNTRY = new UnindexedPropertyPath("OtherAddressCountry");
    public static final IndexedPropertyPath OTHER_FAX = new IndexedPropertyPath("OtherFax");
    public static final IndexedPropertyPath OTHER_PHONE = new IndexedPropertyPath("OtherPhone");
    public static final UnindexedPropertyPath PROFESSION = new UnindexedPropertyPath("Profession");
    public static final UnindexedPropertyPath SPOUSE_NAME = new UnindexedPropertyPath("SpouseName");
    public static final UnindexedPropertyPath SURNAME = new UnindexedPropertyPath("Surname");
    public static final UnindexedPropertyPath TITLE = new UnindexedPropertyPath("Title");
    public static final UnindexedPropertyPath BIRTHDAY = new UnindexedPropertyPath("Birthday");
    public static final UnindexedPropertyPath WEDDING_ANNIVERSARY = new UnindexedPropertyPath("WeddingAnniversary");
    public static final UnindexedPropertyPath BODY = new UnindexedPropertyPath("Body");

    private ContactPropertyPath() {
    }

    public static List<PropertyPath> getAllPropertyPaths() {
        return new ArrayList<PropertyPath>(Arrays.asList(
                ASSISTANT_NAME, ASSISTANT_PHONE, BUSINESS_ADDRESS_STREET, BUSINESS_ADDRESS_CITY,
                BUSINESS_ADDRESS_STATE, BUSINESS_ADDRESS_POSTAL_CODE, BUSINESS_ADDRESS_COUNTRY, BUSINESS_FAX,
                BUSINESS_PHONE, BUSINESS_PHONE2, CALLBACK_PHONE, CAR_PHONE, COMPANY_NAME, COMPANY_PHONE,
                DEPARTMENT, EMAIL1_ADDRESS, EMAIL1_TYPE, EMAIL2_ADDRESS, EMAIL2_TYPE, EMAIL3_ADDRESS, EMAIL3_TYPE,
                GIVEN_NAME, HOME_ADDRESS_STREET, HOME_ADDRESS_CITY, HOME_ADDRESS_STATE,
                HOME_ADDRESS_POSTAL_CODE, HOME_ADDRESS_COUNTRY, HOME_FAX, HOME_PHONE, HOME_PHONE2,
                INSTANT_MESSENGER_ADDRESS1, INSTANT_MESSENGER_ADDRESS2, INSTANT_MESSENGER_ADDRESS3, MANAGER,
                MIDDLE_NAME, MOBILE_PHONE, NICKNAME, OFFICE_LOCATION, OTHER_ADDRESS_STREET,
                OTHER_ADDRESS_CITY, OTHER_ADDRESS_STATE, OTHER_ADDRESS_POSTAL_CODE, OTHER_ADDRESS_COUNTRY,
                OTHER_FAX, OTHER_PHONE, PROFESSION, SPOUSE_NAME, SURNAME, TITLE, BIRTHDAY,
                WEDDING_ANNIVERSARY, BODY));
    }
}
