package com.fenvimex.gamelauncher;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the game list that the launcher page hands to FenvimexJS.loadGameList:
 *
 * <pre>
 * &lt;games&gt;
 *   &lt;game app="com.example.game" download="https://..." image="https://..." tag="..."&gt;
 *     &lt;title lang="en"&gt;...&lt;/title&gt;
 *     &lt;description lang="en"&gt;...&lt;/description&gt;
 *   &lt;/game&gt;
 * &lt;/games&gt;
 * </pre>
 *
 * app is the game's package, download its install URL, image its icon URL and tag its title tag. A
 * game may carry a title and a description per language; only those of the set language are kept.
 */
public class GameListXmlParser {

	private String language = "en";

	private final ArrayList<GameInfo> gameList = new ArrayList<GameInfo>();

	public void setLanguage(final String language) {
		this.language = language;
	}

	public void parse(final InputStream inputStream) throws XmlPullParserException, IOException {
		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, null);
		GameInfo gameInfo = null;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				final String name = parser.getName();
				if ("game".equals(name)) {
					gameInfo = new GameInfo();
					gameInfo.appUrl = parser.getAttributeValue(null, "app");
					gameInfo.downloadUrl = parser.getAttributeValue(null, "download");
					gameInfo.imageUrl = parser.getAttributeValue(null, "image");
					gameInfo.titleTag = parser.getAttributeValue(null, "tag");
					gameList.add(gameInfo);
				} else if (gameInfo != null && language.equals(parser.getAttributeValue(null, "lang"))) {
					if ("title".equals(name)) {
						gameInfo.title = parser.nextText();
					} else if ("description".equals(name)) {
						gameInfo.description = parser.nextText();
					}
				}
			}
			eventType = parser.next();
		}
	}

	public ArrayList<GameInfo> getGameList() {
		return gameList;
	}

}
