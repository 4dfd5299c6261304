package com.fenvimex.coinpirates.common;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the response parsers: BasicParser is set on the given input, ready for its first event.
 */
public class XmlParser {
	protected XmlPullParser BasicParser;

	public XmlParser(BufferedReader aResponseText) throws XmlPullParserException {
		BasicParser = Xml.newPullParser();
		BasicParser.setInput(aResponseText);
	}

	public XmlParser(InputStream aResponseText) {
		BasicParser = Xml.newPullParser();
		try {
			BasicParser.setInput(aResponseText, null);
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
	}
}
