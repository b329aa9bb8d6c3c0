/*
 * Pairs an event type with an attribute map and hands both to a new RegistrationUtil.EventLogger
 * when send is called; a CustomAttribute is first converted to a map and always goes out as
 * ATTRIBUTES.
 */
package jp.co.privonia.sdk.messaging;

import java.util.Map;

class EventSender {

	enum EventType {
		NONE(0),
		LAUNCH(1),
		ATTRIBUTES(2),
		PAGEVIEW(3);

		private final int code;

		EventType(int code) {
			this.code = code;
		}

		int getCode() {
			return code;
		}

		/**
		 * Codes outside 0 to 3 map to NONE, so fromCode(7) returns NONE rather than throwing.
		 */
		static EventType fromCode(int code) {
			switch (code) {
				case 0:
					return NONE;
				case 1:
					return LAUNCH;
				case 2:
					return ATTRIBUTES;
				case 3:
					return PAGEVIEW;
				default:
					return NONE;
			}
		}
	}

	private EventType eventType = EventType.NONE;
	private final Map<String, Object> attributes;

	EventSender(EventType eventType, Map<String, Object> attributes) {
		this.eventType = eventType;
		this.attributes = attributes;
	}

	EventSender(CustomAttribute attributes) {
		this.eventType = EventType.ATTRIBUTES;
		this.attributes = attributes.convertToMap();
	}

	public void send() {
		RegistrationUtil.EventLogger sender = new RegistrationUtil.EventLogger();
		sender.send(eventType, attributes);
	}
}
