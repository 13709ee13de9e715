package kd.bos.algo.olap.def;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kd.bos.algo.olap.OlapException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Loads a schema definition from XML through SchemaParser2. The stream is left open.
 */
public class SchemaLoader {
	private SchemaLoader() {
	}

	public static SchemaDef load(InputStream in) throws OlapException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Comments are dropped, and CDATA is merged with the text next to it, so an
			// Expression's MDX reaches the parser as a single text node.
			factory.setIgnoringComments(true);
			factory.setCoalescing(true);
			Document doc = factory.newDocumentBuilder().parse(in);
			// Trimmed before parsing, so the tree holds only elements and the text of elements
			// without element children.
			dropNonElements(doc.getDocumentElement());
			return SchemaParser2.parse(doc);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new OlapException("Can't load schema: " + e.getMessage(), e);
		}
	}

	/**
	 * Text between elements (indentation) and other non-element nodes are removed. An element
	 * without element children keeps its text, such as the MDX of an Expression, unless that text
	 * is blank.
	 */
	private static void dropNonElements(Node node) {
		boolean hasElements = false;
		// A first pass decides whether this element has any element child.
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				hasElements = true;
				break;
			}
		}
		Node child = node.getFirstChild();
		while (child != null) {
			// The next sibling is taken before removeChild, which detaches child from its
			// siblings.
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				dropNonElements(child);
			} else if (hasElements || child.getNodeType() != Node.TEXT_NODE
					|| child.getNodeValue().trim().isEmpty()) {
				node.removeChild(child);
			}
			child = next;
		}
	}
}
