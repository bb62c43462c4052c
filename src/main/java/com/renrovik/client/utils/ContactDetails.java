/*
 * Holds one contact from a reply's contacts attachment: a name plus lists of labelled emails and
 * phone numbers. ContextRepliesTest reads these from the attachment's email and phone arrays.
 */
package com.renrovik.client.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact attached to a reply, with its labelled emails and phone numbers.
 */
public class ContactDetails {
	private String name;
	/**
	 * Both lists start empty and their getters return them directly. Callers add entries through
	 * the returned list, since there are no list setters.
	 */
	private List<EmailDetails> emailDetails = new ArrayList<>();
	private List<PhoneDetails> phonedetails = new ArrayList<>();

	public static class EmailDetails {
		private String email;
		private String label;

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}
	}

	/**
	 * A phone entry keeps its digits in number. ContextRepliesTest reads them from the
	 * attachment's phone key.
	 */
	public static class PhoneDetails {
		private String number;
		private String label;

		public String getNumber() {
			return number;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<EmailDetails> getEmailDetails() {
		return emailDetails;
	}

	public List<PhoneDetails> getPhonedetails() {
		return phonedetails;
	}
}
