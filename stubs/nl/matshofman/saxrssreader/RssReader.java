// Stand-in for RssReader of the SAX RSS reader library nl.matshofman.saxrssreader (no release on any registry).
package nl.matshofman.saxrssreader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the items of an RSS 2.0 feed: title, link, description and content:encoded of each
 * channel item. Channel-level elements are skipped.
 */
public class RssReader {

    /**
     * A namespace-aware SAX handler opens an RssItem at each un-namespaced item, buffers each
     * inner element's text and, at that element's end, stores it trimmed into the field its name
     * matches; closed items join the feed in document order.
     */
    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";

    public static RssFeed read(InputStream stream) throws SAXException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        RssHandler handler = new RssHandler();
        try {
            factory.newSAXParser().parse(new InputSource(stream), handler);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        return handler.feed;
    }

    private static class RssHandler extends DefaultHandler {

        final RssFeed feed = new RssFeed();
        private RssItem item;
        private StringBuilder text;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (item == null && isPlain(uri) && "item".equals(localName)) {
                item = new RssItem();
            } else if (item != null) {
                text = new StringBuilder();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (text != null) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (item == null) {
                return;
            }
            if (isPlain(uri) && "item".equals(localName)) {
                feed.addRssItem(item);
                item = null;
            } else if (text != null) {
                String value = text.toString().trim();
                if (CONTENT_NS.equals(uri) && "encoded".equals(localName)) {
                    item.setContent(value);
                } else if (isPlain(uri) && "title".equals(localName)) {
                    item.setTitle(value);
                } else if (isPlain(uri) && "link".equals(localName)) {
                    item.setLink(value);
                } else if (isPlain(uri) && "description".equals(localName)) {
                    item.setDescription(value);
                }
            }
            text = null;
        }

        private static boolean isPlain(String uri) {
            return uri == null || uri.isEmpty();
        }
    }
}
