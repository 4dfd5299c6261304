/*
 * Reads a charge response from XML into a ChargeInfoEntity. The constructors hand the reader or
 * stream to XmlParser, and parse walks the pull events of the inherited BasicParser, starting an
 * entity at the charge tag and filling it from the text of the tags that follow.
 */
package com.fenvimex.coinpirates.charge;

import android.util.Log;

import com.fenvimex.coinpirates.common.CommonConfig;
import com.fenvimex.coinpirates.common.XmlParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChargeInfoXmlParser extends XmlParser{
	public ChargeInfoXmlParser(BufferedReader aResponseText)
			throws XmlPullParserException {
		super(aResponseText);
	}

	public ChargeInfoXmlParser(InputStream aResponseText) {
		super(aResponseText);
	}

	public static class ChargeInfoEntity {
		public String chargeCode;
		public String id;
		public int itemType;
		public int quantity;

		@Override
		public String toString() {
			return "ChargeInfoEntity [chargeCode=" + chargeCode + ", id=" + id
					+ ", itemType=" + itemType + ", quantity=" + quantity + "]";
		}
	}

	/**
	 * Returns null when no charge tag is met; if several appear, only the last is returned, since
	 * each replaces the one before. Parser and I/O errors are rethrown unchecked.
	 */
	public ChargeInfoEntity parse() {
		ChargeInfoEntity chargeInfoEntity = null;
		try {
			int eventType = BasicParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = BasicParser.getName();

				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (name.equals("responseData")) {
						// wrapper element, nothing to read
					} else if (name.equals("charge")) {
						chargeInfoEntity = new ChargeInfoEntity();
					} else if (name.equals("id")) {
						// Child tags write into the entity made at charge, so they must follow it.
						chargeInfoEntity.id = BasicParser.nextText();
					} else if (name.equals("charge_code")) {
						chargeInfoEntity.chargeCode = BasicParser.nextText();
					} else if (name.equals("item_type")) {
						chargeInfoEntity.itemType = CommonConfig.getStringToInt(BasicParser.nextText());
					} else if (name.equals("quantity")) {
						chargeInfoEntity.quantity = CommonConfig.getStringToInt(BasicParser.nextText());
					} else {
						// Unknown tags are only logged; the loop still visits their children.
						Log.e("TOKU", "Unknown Tag:" + name);
					}
					break;
				}
				// After nextText the parser sits on the end tag, so next moves past it.
				eventType = BasicParser.next();
			}
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return chargeInfoEntity;
	}

}
