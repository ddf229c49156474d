/*
 * Defines the property lists requested from Exchange. messageProperties is a fixed set of message
 * fields plus the conversation subject extended property, and contactProperties is every contact
 * property path plus the favorite extended property. Both are built once in the static block and
 * are mutable shared lists, so adding to them changes every later request that uses them.
 */
package com.ixderia.secureemail.exchange;

import com.independentsoft.exchange.ContactPropertyPath;
import com.independentsoft.exchange.MapiPropertyType;
import com.independentsoft.exchange.MessagePropertyPath;
import com.independentsoft.exchange.PropertyName;
import com.independentsoft.exchange.PropertyPath;
import com.independentsoft.exchange.StandardPropertySet;

import java.util.ArrayList;
import java.util.List;

public class PropertySets {
	public static final List<PropertyPath> messageProperties;
	public static final List<PropertyPath> contactProperties;

	static {
		// create message properties
		messageProperties = new ArrayList<>();
		messageProperties.add(MessagePropertyPath.ITEM_ID);
		messageProperties.add(MessagePropertyPath.ITEM_CLASS);
		messageProperties.add(MessagePropertyPath.FROM);
		messageProperties.add(MessagePropertyPath.TO_RECIPIENTS);
		messageProperties.add(MessagePropertyPath.CC_RECIPIENTS);
		messageProperties.add(MessagePropertyPath.DISPLAY_TO);
		messageProperties.add(MessagePropertyPath.SUBJECT);
		messageProperties.add(MessagePropertyPath.SENT_TIME);
		messageProperties.add(MessagePropertyPath.RECEIVED_TIME);
		messageProperties.add(MessagePropertyPath.CREATED_TIME);
		messageProperties.add(MessagePropertyPath.IS_DRAFT);
		messageProperties.add(MessagePropertyPath.IS_READ);
		messageProperties.add(MessagePropertyPath.ATTACHMENTS);
		messageProperties.add(MessagePropertyPath.PARENT_ID);
		messageProperties.add(MessagePropertyPath.CATEGORIES);
		messageProperties.add(MessagePropertyPath.RETENTION_DATE);

		messageProperties.add(MessagePropertyPath.IS_READ_RECEIPT_REQUESTED);
		messageProperties.add(MessagePropertyPath.IS_DELIVERY_RECEIPT_REQUESTED);
		messageProperties.add(MessagePropertyPath.CONVERSATION_INDEX);
		messageProperties.add(MessagePropertyPath.INTERNET_MESSAGE_ID);
		messageProperties.add(MessagePropertyPath.IMPORTANCE);

		messageProperties.add(MessagePropertyPath.FLAG);
		messageProperties.add(MessagePropertyPath.FLAG_STATUS);
		messageProperties.add(MessagePropertyPath.FLAG_COMPLETE_TIME);
		messageProperties.add(MessagePropertyPath.FLAG_ICON);
		messageProperties.add(MessagePropertyPath.FLAG_REQUEST);

		// This is the same PropertyName object that ExchangeController.setConversationSubject
		// writes, so the value written there is the one read back.
		messageProperties.add(ConversationSubjectProperty.conversationSubjectName);

		// create contact properties
		contactProperties = new ArrayList<>();
		contactProperties.addAll(ContactPropertyPath.getAllPropertyPaths());
		contactProperties.add(FavoriteProperty.favoriteName);
	}

	public static class FavoriteProperty {
		/**
		 * Exchange identifies a named property by its property set, name and type together.
		 * Changing any of the three here makes existing favorite values unreadable through this
		 * name, since setFavorite writes it and contactProperties reads it.
		 */
		public static final PropertyName favoriteName = new PropertyName("favorite",
			StandardPropertySet.PUBLIC_STRINGS, MapiPropertyType.STRING);
	}

	public static class ConversationSubjectProperty {
		/**
		 * The same rule as for favoriteName applies: set, name and type together select the
		 * property.
		 */
		public static final PropertyName conversationSubjectName = new PropertyName("conversationidsubject",
			StandardPropertySet.PUBLIC_STRINGS, MapiPropertyType.STRING);
	}
}
