/*
 * Binds objects by reflection. bind creates an object with its no-argument constructor and hands
 * it to fill, which walks every class up to Object and calls bind again for nested objects and
 * list items. child is the lookup used for every named element. Reflection failures are rethrown
 * as IllegalArgumentException naming the class.
 */
package com.lorranix.android.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills the xml classes (and the model's plain fields) from an element of the backend's response.
 * A field named _x takes the attribute x, or the text of the child element x. A List field takes
 * every element named after its item class (MenuItem gives menuItem), found inside a child element
 * x when there is one, else directly under the element. A field of another class takes the child
 * element x, filled the same way. Transient and static fields are left alone.
 */
public class XmlBinder {

	public static <T> T bind(Class<T> type, Element e) {
		try {
			return fill(type.newInstance(), e);
		} catch (InstantiationException ex) {
			// A class with no accessible no-argument constructor, or an abstract one, fails here.
			throw new IllegalArgumentException(type.getName(), ex);
		} catch (IllegalAccessException ex) {
			throw new IllegalArgumentException(type.getName(), ex);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T fill(T obj, Element e) {
		try {
			// Walking the superclasses fills inherited fields too, such as Image's imageURL for a
			// MenuImage.
			for (Class<?> c = obj.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					String name = f.getName();
					// Only instance fields that start with an underscore are bound; static and
					// transient ones are skipped, which leaves fetched bitmaps alone.
					if (!name.startsWith("_") || (f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
						continue;
					}
					name = name.substring(1);
					f.setAccessible(true);
					Class<?> type = f.getType();
					if (type == List.class) {
						Class<?> item = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
						// The tag is the item's simple name with a lower-case first letter:
						// OfficeAgent gives officeAgent.
						String tag = Character.toLowerCase(item.getSimpleName().charAt(0)) + item.getSimpleName().substring(1);
						Element holder = child(e, name);
						// Items are appended to the list the object already holds, so existing
						// entries stay; a null list is created first.
						List<Object> list = (List<Object>) f.get(obj);
						if (list == null) {
							list = new ArrayList<Object>();
							f.set(obj, list);
						}
						for (Node n = (holder != null ? holder : e).getFirstChild(); n != null; n = n.getNextSibling()) {
							if (n instanceof Element && tag.equals(n.getNodeName())) {
								list.add(bind(item, (Element) n));
							}
						}
					} else if (type == String.class || type.isPrimitive()) {
						Element text = child(e, name);
						// An attribute wins over a child element of the same name; getTextContent
						// takes all the text inside the child.
						String value = e.hasAttribute(name) ? e.getAttribute(name) : (text != null ? text.getTextContent() : null);
						// Blank values are set for String fields but skipped for primitives, which
						// keep their default. A non-numeric int or double value throws
						// NumberFormatException.
						if (value != null && (type == String.class || value.trim().length() > 0)) {
							f.set(obj, type == int.class ? Integer.valueOf(value.trim())
									: type == double.class ? Double.valueOf(value.trim())
									: type == boolean.class ? Boolean.valueOf(value.trim()) : value);
						}
					} else {
						Element sub = child(e, name);
						if (sub != null) {
							// Each nested element gives a fresh object, replacing any value the
							// field had.
							f.set(obj, bind(type, sub));
						}
					}
				}
			}
			return obj;
		} catch (IllegalAccessException ex) {
			throw new IllegalArgumentException(obj.getClass().getName(), ex);
		}
	}

	/**
	 * The first direct child element with the given name, or null.
	 */
	public static Element child(Element e, String name) {
		// Only direct children are searched, so deeper elements with the same name never match.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}
}
