/*
 * Thin wrapper over a DOM element that gives access to its tag name, attributes, text and child
 * elements. Child elements are wrapped once and cached in children, then filtered by exact tag
 * name on request. The cache is dropped when addContent appends a child.
 */
package kd.bos.algo.olap.def;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Element {
    private org.w3c.dom.Element element;
    List<Element> children;

    public Element(org.w3c.dom.Element element) {
        this.element = element;
    }

    public String getName() {
        return element.getNodeName();
    }

    public String getAttributeValue(String name) {
        // DOM returns an empty string for a missing attribute, so missing and empty attributes
        // both come back as null.
        String attribute = element.getAttribute(name);
        if (attribute == null || attribute.isEmpty()) {
            return null;
        }
        return attribute;
    }

    public List<Element> getChildren() {
        // orElseGet runs the builder only when nothing is cached; an empty result is cached too.
        children = Optional.ofNullable(this.children).orElseGet(() -> {
            NodeList childNodes = element.getChildNodes();
            if (childNodes == null || childNodes.getLength() == 0) {
                return new ArrayList<>();
            } else {
                List<Element> res = new LinkedList<>();
                for (int i = 0; i < childNodes.getLength(); i++) {
                    // Text or comment nodes between elements are skipped.
                    if (childNodes.item(i) instanceof org.w3c.dom.Element) {
                        res.add(new Element((org.w3c.dom.Element) childNodes.item(i)));
                    }
                }
                return res;
            }
        });
        return children;
    }

    /**
     * Matches tag names exactly, letter case included, and returns a new list on each call.
     */
    public List<Element> getChildren(String name) {
        List<Element> children = getChildren();
        return children.stream()
                .filter(item -> name.equals(item.getName()))
                .collect(Collectors.toList());
    }

    public Element getChild(String name) {
        List<Element> children = getChildren(name);
        // Returns the first match in document order, or null when there is none.
        return children.isEmpty() ? null : children.get(0);
    }

    public String getText() {
        // getTextContent joins the text of all descendants, not just the element's direct text.
        return element.getTextContent();
    }

    public void setText(String text) {
        element.setTextContent(text);
    }

    public void setAttribute(String name, String value) {
        element.setAttribute(name, value);
    }

    public void addContent(Element child) {
        // Appending a node that belongs to another Document makes the DOM throw.
        element.appendChild(child.getElement());
        // The child list is built again on next access.
        children = null;
    }

    public Node getElement() {
        return element;
    }
}
