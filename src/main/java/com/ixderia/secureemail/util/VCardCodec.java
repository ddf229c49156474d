/*
 * Converts between vCard text and JwsContactInfo contacts. parse cuts the text into lines with
 * splitLines, decodes each value, and switches on the field name to fill the contact, stopping at
 * the first END line. format writes a version 3.0 card from a contact, and its field layouts are
 * the ones parse reads back. Numbering of phones relies on two static flags shared by parse and
 * resolveSinglePhoneType, so parse is synchronized and clears them before and after each run.
 * parseFile reads a whole file and passes its text to parse.
 */
package com.ixderia.secureemail.util;

import android.util.Log;

import com.ixderia.secureemail.model.JwsContactInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

public class VCardCodec {
	
	public static enum VCardField {
		FN, N, EMAIL, TITLE, ORG, NOTE, BEGIN, END, VERSION, TEL, NICKNAME, PHOTO, BDAY, ADR, LABEL, MAILER, TZ, GEO, ROLE, LOGO, AGENT, CATEGORIES, PRODID, REV, SOUND,UID, URL, CLASS, KEY
	}
	
	public enum AddressTypeParam {
		HOME, WORK, TYPE, OTHER
	}
	
	public enum PhoneTypeLabel {
		HOME, WORK, FAX, CELL, CAR
	}

	/**
	 * Set by resolveSinglePhoneType once a first HOME or WORK phone has been read, so the next one
	 * of that kind becomes the second number.
	 */
	private static boolean homePhoneSeen = false;
	private static boolean workPhoneSeen = false;
	
	/**
	 * Throws IOException when no END line is reached, or when a CHARSET parameter names an
	 * encoding Java does not know, since the String constructor's UnsupportedEncodingException is
	 * not caught here.
	 */
	public static synchronized JwsContactInfo parse(String vcard) throws IOException {		
		JwsContactInfo contact = new JwsContactInfo();
		homePhoneSeen = false;
		workPhoneSeen = false;
		ArrayList<VCardLine> lines = splitLines(vcard);
		boolean end = false;
		boolean endInitialized = false;
		int emailFieldNumber = 0;
		String email = null;
		for(VCardLine line: lines) {
			String value;
			// The parameter must match this exact text; hasParam uses equals, so a lower-case
			// spelling is not decoded.
			if(line.hasParam("ENCODING=QUOTED-PRINTABLE")) {
				if(!line.value.contains(";")) {
					try {
						value = new String(QuotedPrintableCodec.decodeQuotedPrintable(line.value.trim().getBytes()), line.getCharset());
					} catch (DecoderException e) {
						value = "";
					}
				} else {
					// Each part is decoded on its own and followed by ";", so "A;B" becomes
					// "A;B;". A bad part stops the loop, and the value keeps only the parts before
					// it.
					String[] parts = line.value.split(";");
					value = "";
					for(String part: parts) {
						try {
							if(StringUtils.isNullOrEmpty(part)) {
								value = value + ";";
							} else {
								value = value + (new String(QuotedPrintableCodec.decodeQuotedPrintable(part.getBytes()), line.getCharset())) + ";";
							}
						} catch (DecoderException e) {
							// keep the parts decoded so far
							break;
						}
					}
				}
			} else {
				// Turns each backslash into a newline, undoing the newline-to-backslash step that
				// format applies to FN.
				value = line.value.replaceAll("\\\\", "\n");
			}
			try {
				// valueOf needs the exact upper-case constant name. Other names, such as grouped
				// or lower-case ones, throw and are only logged by the catch below, and the line
				// is skipped.
				VCardField field = VCardField.valueOf(line.params[0]);
				switch(field) {
				case FN:
					// FN only fills an empty given name, so a later N line overwrites it. format
					// writes FN before N.
					if(StringUtils.isNullOrEmpty(contact.givenName))
						contact.givenName = value;
					break;
				case N:
					// Split drops trailing empty parts, so "Doe;John;Paul;;" gives surname Doe,
					// given name John and middle name Paul. Parts after the second are joined with
					// single spaces.
					String[] names = value.split(";");
					if(names.length == 1) {
						contact.givenName = names[0];
					} else if(names.length >= 2) {
						contact.surname = names[0];
						contact.givenName = names[1];
						contact.middleName = "";
						for(int i=2; i<names.length; i++) {
							contact.middleName += (names[i] + " "); 
						}
						contact.middleName = contact.middleName.trim();
					}
					break;
				// The email is stored after the switch, by order of appearance: the first three go
				// to email1, email2 and email3, and any later ones are dropped. The HOME or WORK
				// tags that format writes are not read.
				case EMAIL:
					email = value;
					break;
				case TITLE:
					contact.title = value;
					break;
				case ORG:
					contact.companyName = value;
					break;
				case NOTE:
					contact.notes = value;
					break;
				case END:
					end = true;
					break;
				case TEL:
					JwsContactInfo.PhoneTypes phoneType = parsePhoneType(line.params);
					// A later number of the same type replaces the earlier one in the map. A third
					// HOME phone, for example, maps to homePhone2 again.
					contact.phones.put(phoneType, value);
					break;
				case ADR:
					contact.setAddress(parseAddress(line.params, value));					
					break;					
				case BDAY:
					String[] bdayValues = value.split("-");
					// Turns "1990-04-12" into "12.04.1990". A value with fewer than three dash
					// parts throws, the catch below logs it, and birthday stays unset.
					contact.birthday = bdayValues[2] + "." + bdayValues[1] + "." + bdayValues[0]; 
					break;
				default:
				}
			} catch(Exception e) {
				Log.e("Unknown vCard field", line.params[0]);
			}
			if(email != null) {
				switch(emailFieldNumber) {
				case 0:
					contact.email1Address = email;
					break;
				case 1:
					contact.email2Address = email;
					break;
				case 2:
					contact.email3Address = email;
					break;
				}
				email = null;
				emailFieldNumber++;
			}
			// Lines after END are never read, and reaching END is what lets parse return.
			if(end) {
				endInitialized = true;
				break;
			}				
		}
		
		// reset seen flags for parsePhoneType
		homePhoneSeen = false;
		workPhoneSeen = false;
		
		if(!endInitialized) {
			throw new IOException("Unknown format of vCard.");
		}
		return contact;
	}
	
	private static JwsContactInfo.Address parseAddress(String[] params, String rawValue) {
		JwsContactInfo.Address resultAddress = new JwsContactInfo.Address();
		resultAddress.type = JwsContactInfo.AddressType.OTHER;
		// The first parameter containing HOME or WORK decides the type, and a card without either
		// is stored as OTHER. The field name "ADR" itself contains neither word.
		for(String param : params) {
			if(param.toUpperCase().contains(AddressTypeParam.HOME.name())) {
				// home address has been encountered
				resultAddress.type = JwsContactInfo.AddressType.HOME;
				break;
			} else if (param.toUpperCase().contains(AddressTypeParam.WORK.name())) {
				// work address has been encountered
				resultAddress.type = JwsContactInfo.AddressType.WORK;
				break;
			}
		}
		String[] addressParts = rawValue.split(";");
		// Only a value that splits into six or seven parts fills the fields. Split drops trailing
		// empties, so ";;Main St;Town;ST;12345;" counts as six.
		if (addressParts.length == 6 || addressParts.length == 7) {
			resultAddress.addressStreet = addressParts[2];
			resultAddress.addressCity = addressParts[3];
			resultAddress.addressState = addressParts[4];
			resultAddress.addressPostalCode = addressParts[5];
			if (addressParts.length == 7)
				resultAddress.addressCountry = addressParts[6];
		}
		return resultAddress;
	}
	
	/**
	 * Collects every label whose name appears in any parameter. For "TEL;TYPE=WORK,FAX" that gives
	 * WORK and FAX, which resolveFaxType turns into businessFax.
	 */
	private static  JwsContactInfo.PhoneTypes parsePhoneType(String[] params) {
		ArrayList<PhoneTypeLabel> labels = new ArrayList<PhoneTypeLabel>();
		for (String param : params) { 
			for (PhoneTypeLabel label : PhoneTypeLabel.values()) { 
				if(param.toUpperCase().contains(label.name())) { 
					labels.add(label); 
				} 
			}
		}
		
		JwsContactInfo.PhoneTypes phoneType;		
		switch (labels.size()) {
			case 0:
				phoneType = JwsContactInfo.PhoneTypes.otherPhone;
				break;
			case 1:
				phoneType = resolveSinglePhoneType(labels);				
				break;
			// With two or more labels and no fax pairing, the first label collected decides.
			// "TYPE=HOME,CELL" gives HOME, because labels are checked in enum order within each
			// parameter.
			default:
				phoneType = resolveFaxType(labels);
				if (phoneType == null)
					phoneType = resolveSinglePhoneType(labels);
				break;
		} 
		
		return phoneType; 
	}

	/**
	 * Returns null unless FAX appears together with HOME or WORK, and HOME wins if all three are
	 * present.
	 */
	private static  JwsContactInfo.PhoneTypes resolveFaxType(ArrayList<PhoneTypeLabel> labels) {
		JwsContactInfo.PhoneTypes phoneType = null;
		// resolve fax type
		if (labels.contains(PhoneTypeLabel.FAX)) { 
			if (labels.contains(PhoneTypeLabel.HOME)) { 
				phoneType = JwsContactInfo.PhoneTypes.homeFax; 
			} else if(labels.contains(PhoneTypeLabel.WORK)) { 
				phoneType = JwsContactInfo.PhoneTypes.businessFax; 
			} 
		} 
		return phoneType;
	}
	
	/**
	 * The HOME and WORK cases read and set the static flags, so the first HOME number becomes
	 * homePhone and every later one becomes homePhone2.
	 */
	private static  JwsContactInfo.PhoneTypes resolveSinglePhoneType(ArrayList<PhoneTypeLabel> labels) {
		JwsContactInfo.PhoneTypes phoneType = null;
		switch (labels.get(0)) {
			case HOME:
				if(homePhoneSeen) {
					// second phone number with home label
					phoneType = JwsContactInfo.PhoneTypes.homePhone2;
				} else {
					// first phone number with home label
					homePhoneSeen = true;
					phoneType = JwsContactInfo.PhoneTypes.homePhone;
				}
				break;
			case WORK: 
				if(workPhoneSeen) {
					// second phone number with work label
					phoneType = JwsContactInfo.PhoneTypes.businessPhone2;
				} else {
					// first phone number with work label
					workPhoneSeen = true;
					phoneType = JwsContactInfo.PhoneTypes.businessPhone;
				}
				break;
			case CELL: phoneType = JwsContactInfo.PhoneTypes.mobilePhone; break;
			case FAX: phoneType = JwsContactInfo.PhoneTypes.otherFax; break;
			case CAR: phoneType = JwsContactInfo.PhoneTypes.carPhone; break;
		}
		return phoneType;
	}

	/**
	 * Returns null when the file cannot be read or parse rejects the text; the error is only
	 * printed.
	 */
	public static JwsContactInfo parseFile(File file) {
		JwsContactInfo contact = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			StringBuilder fileContent = new StringBuilder();
			String nextLine = reader.readLine();
			while(nextLine != null) {
				// Lines are joined back with "\n", which is the separator splitLines splits on.
				fileContent.append(nextLine).append("\n");
				nextLine = reader.readLine();
			}
			reader.close();
			contact = VCardCodec.parse(fileContent.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return contact;
	}
	
	private static class VCardLine {
		String[] params;
		String value;
		private String charset;
		
		boolean hasParam(String str) {
			boolean result = false;
			for(String param: params) {
				if(param.equals(str)) {
					result = true;
					break;
				}
			}			
			return result;
		}
		
		/**
		 * Reads the value after "=" from the first CHARSET parameter, defaults to UTF-8, and
		 * caches the result for the line's later parts.
		 */
		String getCharset() {
			if(charset == null) {
				for(String param: params) {
					if(param.startsWith("CHARSET=")) {
						charset = param.substring(param.indexOf("=")+1, param.length());
						break;
					}
				}
				if(charset == null)
					charset = "UTF-8";
				return charset;
			} else {
				return charset;
			}
		}
		
	}
	
	/**
	 * Text before the first colon is split on ";" into the parameters, whose first entry is the
	 * field name. Everything after that colon, including later colons, is the value.
	 */
	private static ArrayList<VCardLine> splitLines(String vcard) {
		String[] lineStrings = vcard.split("\\n");
		ArrayList<VCardLine> lines = new ArrayList<VCardLine>();
		for(String str: lineStrings) {
			if(str.contains(":")) {
				VCardLine line = new VCardLine();
				line.params = str.substring(0, str.indexOf(":")).split(";");
				line.value = str.substring(str.indexOf(":")+1, str.length());
				lines.add(line);
			} else {
				// A non-empty line without a colon is appended, after a newline, to the previous
				// value. Such lines before the first field are dropped.
				if(!StringUtils.isNullOrEmpty(str) && lines.size() != 0) {
					VCardLine lastLine = lines.get(lines.size()-1);
					lastLine.value = lastLine.value + "\n" + str;
				}
			}
		}
		return lines;
	}
			
	/**
	 * Names, title, organization and note are written quoted-printable with no CHARSET parameter,
	 * so parse decodes them as UTF-8.
	 */
	public static String format(JwsContactInfo contact) throws EncoderException {
		StringBuilder vcard = new StringBuilder();
		QuotedPrintableCodec codec = new QuotedPrintableCodec();
		vcard.append("BEGIN:VCARD\n");
		vcard.append("VERSION:3.0\n");
		// Newlines in the display name become backslashes, which parse turns back into newlines.
		vcard.append("FN:").append(contact.getDisplayName().replaceAll("\\n", "\\\\")).append("\n");
		// The N value is "surname;given;middle;;", the layout that parse splits back into the
		// three name fields.
		vcard.append("N;ENCODING=QUOTED-PRINTABLE:")
		.append(StringUtils.isNullOrEmpty(contact.surname)?"":codec.encode(contact.surname)).append(";")
		.append(StringUtils.isNullOrEmpty(contact.givenName)?"":codec.encode(contact.givenName)).append(";")
		.append(StringUtils.isNullOrEmpty(contact.middleName)?"":codec.encode(contact.middleName)).append(";")
		.append(";").append("\n");
		if(!StringUtils.isNullOrEmpty(contact.email1Address))
			vcard.append(VCardField.EMAIL.name()).append(";HOME:").append(contact.email1Address).append("\n");
		if(!StringUtils.isNullOrEmpty(contact.email2Address))
			vcard.append(VCardField.EMAIL.name()).append(";WORK:").append(contact.email2Address).append("\n");
		if(!StringUtils.isNullOrEmpty(contact.email3Address))
			vcard.append(VCardField.EMAIL.name()).append(":").append(contact.email3Address).append("\n");
		if(!StringUtils.isNullOrEmpty(contact.title))
			vcard.append(VCardField.TITLE.name()).append(";ENCODING=QUOTED-PRINTABLE:").append(codec.encode(contact.title)).append("\n");
		if(!StringUtils.isNullOrEmpty(contact.companyName))
			vcard.append(VCardField.ORG.name()).append(";ENCODING=QUOTED-PRINTABLE:").append(codec.encode(contact.companyName)).append("\n");
		// Each phone gets a TYPE parameter from formatPhoneType. First and second HOME or WORK
		// numbers get the same label, and on a later parse they are told apart only by their
		// order.
		for(Map.Entry<JwsContactInfo.PhoneTypes,String> phoneType: contact.phones.entrySet()) {
			vcard.append(VCardField.TEL.name());
			vcard.append(formatPhoneType(phoneType.getKey()));
			vcard.append(":").append(phoneType.getValue()).append("\n");
		}
		if(!StringUtils.isNullOrEmpty(contact.notes))
			vcard.append("NOTE;ENCODING=QUOTED-PRINTABLE:").append(codec.encode(contact.notes)).append("\n");
		if((contact.homeAddress != null) && !contact.homeAddress.isEmpty())
			vcard.append(formatAddress(contact.homeAddress));
		if((contact.businessAddress != null) && !contact.businessAddress.isEmpty())
			vcard.append(formatAddress(contact.businessAddress));
		if((contact.otherAddress != null) && !contact.otherAddress.isEmpty())
			vcard.append(formatAddress(contact.otherAddress));
		if(!StringUtils.isNullOrEmpty(contact.birthday)) {
			String[] bdays = contact.birthday.split("\\.");
			// A birthday stored as "12.04.1990" is written as "1990-04-12". Any other form is
			// written unchanged.
			if(bdays.length > 2)
				vcard.append(VCardField.BDAY.name()).append(":").append(bdays[2]).append("-").append(bdays[1]).append("-").append(bdays[0]).append("\n");
			else
				vcard.append(VCardField.BDAY.name()).append(":").append(contact.birthday).append("\n");
		}
		vcard.append("END:VCARD");
		return vcard.toString();		
	}
	
	private static String formatAddress(JwsContactInfo.Address address) {
		StringBuilder addrBuilder = new StringBuilder();
		addrBuilder.append(VCardField.ADR.name());
		switch (address.type) {
			case HOME:
				addrBuilder.append(";").append(AddressTypeParam.TYPE.name()).append("=").append(AddressTypeParam.HOME.name());
				break;
			case WORK:
				addrBuilder.append(";").append(AddressTypeParam.TYPE.name()).append("=").append(AddressTypeParam.WORK.name());
				break;
			default:
				break;
		}
		// The two empty leading parts put the street at index 2, matching what parseAddress reads
		// back from six or seven parts.
		addrBuilder.append(":")
			.append(";").append(";")
			.append(address.addressStreet).append(";")
			.append(address.addressCity).append(";")
			.append(address.addressState).append(";")
			.append(address.addressPostalCode).append(";")
			.append(address.addressCountry).append("\n");
		return addrBuilder.toString();
	}
	
	/**
	 * Types without a case here, such as otherPhone, get no parameter and parse reads them back as
	 * otherPhone.
	 */
	private static String formatPhoneType(JwsContactInfo.PhoneTypes phoneType) {
		String phoneTypeName;
		switch (phoneType) {
			case homePhone: phoneTypeName = ";" + AddressTypeParam.TYPE.name() + "=" + PhoneTypeLabel.HOME.name() + ",VOICE"; break;
			case homePhone2: phoneTypeName = ";" + AddressTypeParam.TYPE.name() + "=" + PhoneTypeLabel.HOME.name() + ",VOICE"; break;
			case homeFax: phoneTypeName = ";" + AddressTypeParam.TYPE.name() + "=" + PhoneTypeLabel.HOME.name() + "," + PhoneTypeLabel.FAX.name(); break;
			case mobilePhone: phoneTypeName = ";" + AddressTypeParam.TYPE.name() + "=" + PhoneTypeLabel.CELL.name(); break;
			case carPhone: phoneTypeName = ";" + AddressTypeParam.TYPE.name() + "=" + PhoneTypeLabel.CAR.name(); break;
			case businessPhone: phoneTypeName = ";" + AddressTypeParam.TYPE.name() + "=" + PhoneTypeLabel.WORK.name() + ",VOICE"; break;
			case businessPhone2: phoneTypeName = ";" + AddressTypeParam.TYPE.name() + "=" + PhoneTypeLabel.WORK.name() + ",VOICE"; break;
			case businessFax: phoneTypeName = ";" + AddressTypeParam.TYPE.name() + "=" + PhoneTypeLabel.WORK.name() + "," + PhoneTypeLabel.FAX.name(); break;
			case otherFax: phoneTypeName = ";" + AddressTypeParam.TYPE.name() + "=" + PhoneTypeLabel.FAX.name(); break;
			default: phoneTypeName = "";
		}
		return phoneTypeName;
	}

}
